<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<s:if test="#request.refresh > 0"><meta http-equiv="refresh" content="<s:property value="#request.refresh"/>"></s:if>
<title>Report</title>
<style>
td { vertical-align: top; padding: 4px; } .legend { display: inline-block; width: 12px; height: 12px; }
</style>
<script>
function exportReport(type) {
    if (<s:property value="tableObj.totalCount"/> > <s:property value="maxExportCount"/>
        && !confirm('<s:property value="exportCountAlert" escapeJavaScript="true"/>')) {
        return;
    }
    fetch('exportReport.action?sessionId=<s:property value="sessionId"/>&type=' + type)
        .then(function (r) { return r.json(); }).then(function (d) {
        var poll = function () {
            fetch('ajaxReportExportStatus.action?requestSessionId=' + d.requestSessionId)
                .then(function (r) { return r.text(); }).then(function (status) {
                if (status === '') {
                    setTimeout(poll, 1000);
                } else if (status === 'finished') {
                    location.href = 'downloadFile.action?formType=' + d.formType + '&fileTime=' + d.fileTime
                        + '&downloadFileName=' + encodeURIComponent(d.reportFileName);
                } else {
                    alert(status);
                }
            });
        };
        poll();
    });
}
</script>
</head>
<body>
<s:if test="#request.dataDrillTitle != null"><h2><s:property value="#request.dataDrillTitle"/></h2></s:if>
<p>
<s:iterator value="exportList" var="x"><a href="#" onclick="exportReport('<s:property value="#x"/>'); return false;">Export <s:property value="#x"/></a> | </s:iterator>
<a href="<s:url action="sendMailPage"><s:param name="sessionId" value="sessionId"/><s:param name="type" value="'email'"/></s:url>">Mail</a>
</p>
<table>
<tr>
<s:iterator value="elementList" var="e" status="st">
<s:if test="!#st.first && #e.row != elementList[#st.index - 1].row"></tr><tr></s:if>
<td colspan="<s:property value="#e.colspan"/>">
<s:if test="#e instanceof com.security.ireport.model.vo.ImageObj">
    <img src="<s:property value="#e.imagePath[0]"/>" alt="chart">
    <s:if test="#e.showLegend"><div><s:iterator value="#e.legendList" var="l">
        <span class="legend" style="background: <s:property value="#l[1]"/>"></span> <s:property value="#l[0]"/><br>
    </s:iterator></div></s:if>
</s:if>
<s:elseif test="#e instanceof com.security.ireport.engine.definition.IRTextField">
    <p><s:property value="#e.text"/></p>
</s:elseif>
<s:elseif test="#e instanceof com.security.ireport.engine.definition.IRTable">
    <h3><s:property value="#e.title"/></h3>
    <table border="1">
    <tr><s:iterator value="#e.columns" var="c"><th><a href="<s:url action="queryReport">
        <s:param name="sessionId" value="sessionId"/><s:param name="pageNum" value="1"/>
        <s:param name="pageSize" value="tableObj.pageSize"/><s:param name="orderField" value="#c.field"/>
        <s:param name="orderType" value="orderField == #c.field && orderType == 'asc' ? 'desc' : 'asc'"/>
    </s:url>"><s:property value="#c.title"/></a></th></s:iterator></tr>
    <s:iterator value="tableObj.rows" var="r"><tr><s:iterator value="#e.columns" var="c" status="cs"><td>
        <s:if test="#c.drill != null"><a href="<s:url action="dataDrillReport">
            <s:param name="reportId" value="#c.drill"/><s:param name="reportSessionId" value="sessionId"/>
            <s:param name="dataDrillTitle" value="#r[#cs.index]"/><s:param name="%{#c.field}" value="#r[#cs.index]"/>
        </s:url>"><s:property value="#r[#cs.index]"/></a></s:if>
        <s:else><s:property value="#r[#cs.index]"/></s:else>
    </td></s:iterator></tr></s:iterator>
    </table>
    <p>Page <s:property value="tableObj.pageNum"/> of <s:property value="tableObj.pageCount"/>,
    <s:property value="tableObj.totalCount"/> rows.
    <s:iterator begin="1" end="tableObj.pageCount" var="p"> <a href="<s:url action="queryReport">
        <s:param name="sessionId" value="sessionId"/><s:param name="pageNum" value="#p"/>
        <s:param name="pageSize" value="tableObj.pageSize"/><s:param name="orderField" value="orderField"/>
        <s:param name="orderType" value="orderType"/></s:url>"><s:property value="#p"/></a></s:iterator></p>
</s:elseif>
</td>
</s:iterator>
</tr>
</table>
</body>
</html>
