// Stand-in for the engine's controller of one evaluation: configuration and user data.
package net.sf.saxon;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContextMajor;

public class Controller {

    private final Configuration config;
    private final Map<String, Object> userData = new HashMap<>();
    private final int implicitTimezone = OffsetDateTime.now().getOffset().getTotalSeconds() / 60;

    public Controller(Configuration config) {
        this.config = config;
    }

    public int getImplicitTimezone() {
        return implicitTimezone;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public XPathContextMajor newXPathContext() {
        return new XPathContextMajor(this);
    }

    public Object getUserData(String key, String name) {
        return userData.get(key + " " + name);
    }

    public void setUserData(String key, String name, Object data) {
        userData.put(key + " " + name, data);
    }

    private net.sf.saxon.expr.instruct.Executable executable;
    private String baseOutputURI;

    public net.sf.saxon.expr.instruct.Executable getExecutable() {
        return executable;
    }

    public void setExecutable(net.sf.saxon.expr.instruct.Executable executable) {
        this.executable = executable;
    }

    public String getBaseOutputURI() {
        return baseOutputURI;
    }

    public void setBaseOutputURI(String uri) {
        this.baseOutputURI = uri;
    }
}
