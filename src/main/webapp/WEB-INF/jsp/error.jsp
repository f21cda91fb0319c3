<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Report error</title></head>
<body>
<h1>The report cannot be shown</h1>
<s:actionerror theme="simple"/>
<s:if test="exception != null"><p>Error: <s:property value="exception.message"/></p></s:if>
</body>
</html>
