// Stand-in for the engine's update agent.
package net.sf.saxon.query;

public class UpdateAgent {
}
