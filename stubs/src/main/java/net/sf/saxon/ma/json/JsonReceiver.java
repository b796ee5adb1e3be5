// Stand-in for the engine's json receiver.
package net.sf.saxon.ma.json;

public class JsonReceiver {
}
