package com.cj.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class JSONPTagTest {

  @Test
  public void pageGetsOneNumberedLoaderPerTagOnEachRequest() throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
    tomcat.setPort(0);
    tomcat.getConnector();
    tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
    tomcat.start();
    try{
      URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/index.jsp");
      for(int i = 0; i < 2; i++){
        String page;
        try(InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")){
          page = s.useDelimiter("\\A").next();
        }
        assertEquals("<html><body>\n<script type=\"text/javascript\">\n"
            + "function show(data){ document.body.appendChild(document.createTextNode(data)); }\n"
            + "var jsonp0=document.createElement(\"script\");jsonp0.src='data.js?cb=show';"
            + "jsonp0.type='text/javascript';document.body.appendChild(jsonp0);\n</script>\n"
            + "\n<script type=\"text/javascript\">\n"
            + "var jsonp1=document.createElement(\"script\");"
            + "jsonp1.src='data.js?cb=show\\u0026q=\\u0027a\\u0027';"
            + "jsonp1.type='text/javascript';document.body.appendChild(jsonp1);"
            + "\n</script>\n\n</body></html>\n", page.substring(page.indexOf("<html>")));
        assertFalse(page.contains("body is not sent"));
      }
    }finally{
      tomcat.stop();
      tomcat.destroy();
    }
  }
}
