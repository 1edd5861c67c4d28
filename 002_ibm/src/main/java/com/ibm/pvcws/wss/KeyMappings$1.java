package com.ibm.pvcws.wss;
