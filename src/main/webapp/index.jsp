<%@ taglib prefix="jsonp" uri="urn:com.cj.js:jsonp" %>
<html><body>
<script type="text/javascript">
function show(data){ document.body.appendChild(document.createTextNode(data)); }
<jsonp:jsonp url="data.js?cb=show">this body is not sent</jsonp:jsonp>
</script>
<jsonp:jsonp url="data.js?cb=show&q='a'" script="true"/>
</body></html>
