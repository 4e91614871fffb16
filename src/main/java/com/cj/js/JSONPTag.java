/*
 * Writes JavaScript that creates a script element, sets its src to the escaped url attribute and
 * appends it to document.body, optionally wrapped in its own script element. A page-scope counter
 * gives each generated variable a distinct name, so a page with two tags emits jsonp0 and jsonp1.
 */
package com.cj.js;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class JSONPTag extends BodyTagSupport {
  
  private String url = null;
  private boolean script = false;
  private String sBody = null;
  /**
   * Page-scope attribute key for the next variable index; a missing attribute means index 0.
   */
  private static final String JSONP_TAG = "snp_tgcj2010";
  
  public JSONPTag() {
    super();
  }

  public void setUrl(String url){
    this.url = url;
  }

  public String getUrl(){
    return url;
  }

  public void setScript(boolean script){
    this.script = script;
  }

  public boolean getScript(){
    return script;
  }

  /**
   * Captures the body text once and clears the buffer; returning SKIP_BODY stops repeated
   * evaluation.
   */
  public int doAfterBody() 
      throws JspException{
  
    BodyContent bodyContent = getBodyContent();
    
    if(bodyContent == null){
      sBody = "";
    }else{
      sBody = bodyContent.getString();
      if(sBody == null) sBody = "";  
      bodyContent.clearBody();
    }
    return SKIP_BODY;
  }
  
  public int doEndTag() 
      throws JspException{
    
    if(sBody == null){
      sBody = "";
    }else{
      sBody = sBody.trim();
    }
    String sScript = "";
    
    if(script){
      sScript += "\n<script type=\"text/javascript\">\n";
    }

    // per-page counter so each generated script element gets a unique variable name
    Integer index = (Integer)pageContext.getAttribute(JSONP_TAG, PageContext.PAGE_SCOPE);
    if(index == null){
      index = new Integer(0);
    }

    sScript += "var jsonp" + index
    + "=document.createElement(\"script\");";
    sScript += "jsonp" + index
    + ".src='" + escapeJs(String.valueOf(url)) + "';";
    sScript += "jsonp" + index
    + ".type='text/javascript';";
    sScript += "document.body.appendChild(jsonp" + index
    + ");"; 

    if(script){
      sScript += "\n</script>\n";
    }

    // Stores index plus one, so the next tag on the same page writes a different variable name.
    pageContext.setAttribute(JSONP_TAG, new Integer(index.intValue() + 1), PageContext.PAGE_SCOPE);
        
    try{
      JspWriter out = pageContext.getOut();
      out.write(sScript);
    }catch(Exception e){
      // Only the message is kept; the original exception is not chained.
      throw new JspException("JSONP: " + e.getMessage());
    }
    
    // Handlers can be reused with the same attributes, so only the body is reset here.
    sBody = null;
    return EVAL_PAGE;
  }
    
  /**
   * Resets url, script and body to their defaults.
   */
  public void release(){
    dropData();
  }
  
  private void dropData(){
    url = null;
    script = false;
    sBody = null;
  }

  private static String escapeJs(String s){
    StringBuilder sb = new StringBuilder(s.length());
    for(int i = 0; i < s.length(); i++){
      char c = s.charAt(i);
      if(c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
          || c == '&' || c == '/' || c == '\u2028' || c == '\u2029'){
        sb.append(String.format("\\u%04x", (int) c));
      }else{
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
