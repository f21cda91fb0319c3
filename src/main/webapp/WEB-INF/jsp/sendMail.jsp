<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Mail the report</title></head>
<body>
<h1>Mail the report</h1>
<form action="exportAndSendEmail.action" method="post" onsubmit="var t = []; this.querySelectorAll('input.type:checked').forEach(function (c) { t.push(c.value); }); this.exportTypes.value = t.join(',');">
<input type="hidden" name="sessionId" value="<s:property value="#request.sessionId"/>">
<input type="hidden" name="exportTypes">
<p>Subject <input name="theme" size="60" value="<s:property value="#request.mailTheme"/>"></p>
<p>To <input name="mainAddressees" size="60"> (separate addresses with ;)</p>
<p>Cc <input name="ccAddressee" size="60"></p>
<p>Text<br><textarea name="content" rows="5" cols="60"></textarea></p>
<p><s:iterator value="#request.exeportList" var="x"><label><input type="checkbox" class="type" value="<s:property value="#x"/>"> <s:property value="#x"/></label> </s:iterator></p>
<p><input type="submit" value="Send"></p>
</form>
</body>
</html>
