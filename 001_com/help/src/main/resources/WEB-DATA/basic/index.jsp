<!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN">
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Help</title>
</head>
<body>
<h1>Help</h1>
<p><a href="advanced/advanced.jsp">Search</a></p>
</body>
</html>
