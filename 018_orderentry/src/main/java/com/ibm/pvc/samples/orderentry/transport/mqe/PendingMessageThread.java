package com.ibm.pvc.samples.orderentry.transport.mqe;

import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeThread;
import com.ibm.pvc.samples.orderentry.messages.base.IMessage;
import com.ibm.pvc.samples.orderentry.messages.base.IMessageEnvelope;

/**
 * Sends the transport's pending messages one by one while the transport is
 * running, then empties the reply and request queues.
 */
final class PendingMessageThread extends MQeThread {
  /**
   * The loop below keeps sending only while this transport reports it is running.
   */
  final BaseMQeTransport transport;

  PendingMessageThread(BaseMQeTransport transport, String name) {
    super(name);
    this.transport = transport;
  }

	public void run() {
		try {
			transport.log("DEBUG -- BaseMQeTransport: Transport thread started.");

			try {
				while (transport.isRunning()) {
					// wait() needs this object's monitor, so each pass runs inside the
					// synchronized block.
					synchronized(this) {
						if (!transport.getPendingMsgs().isEmpty()) {
							IMessageEnvelope envelope = (IMessageEnvelope) transport.getPendingMsgs().firstElement();

              try {
                IMessage msg = (IMessage) (envelope.getPayloadMsg().createCopy());
                transport.sendMessage(envelope.getTargetQM(), envelope.getTargetQueue(), (MQeMsgObject) msg);
                // The envelope leaves the pending list only after the send returns. A failed
                // send is reported and the envelope is tried again on a later pass.
                transport.getPendingMsgs().removeElement(envelope);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            // At most one message goes out per pass, with a pause of up to 200 ms between passes.
            wait(200);
          }
        }
        transport.log("DEBUG -- BaseMQeTransport: Transport thread stopped.");

        try {
          transport.emptyQueue(transport.localQMgrName, transport.replyQ);
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          transport.emptyQueue(transport.localQMgrName, transport.requestQ);
        } catch (Exception e) {
          e.printStackTrace();
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }
}
