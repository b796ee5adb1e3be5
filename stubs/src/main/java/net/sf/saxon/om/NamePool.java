// Stand-in for the engine's name pool.
package net.sf.saxon.om;

public class NamePool {

    /**
     * Always null here, whereas Saxon's pool may suggest a prefix recorded for the URI.
     */
    public String suggestPrefixForURI(NamespaceUri uri) {
        return null;
    }

    private final java.util.List<NamespaceUri> uris = new java.util.ArrayList<>();
    private final java.util.List<String> localNames = new java.util.ArrayList<>();
    private final java.util.Map<String, Integer> fingerprints = new java.util.HashMap<>();

    public synchronized int allocateFingerprint(NamespaceUri uri, String local) {
        return fingerprints.computeIfAbsent("{" + uri + "}" + local, k -> {
            uris.add(uri);
            localNames.add(local);
            return 1024 + uris.size() - 1;
        });
    }

    /**
     * Fingerprints below 1024 give no namespace and an empty name here; Saxon maps them to its
     * standard names.
     */
    public synchronized NamespaceUri getURI(int fingerprint) {
        return fingerprint < 1024 ? NamespaceUri.NULL : uris.get(fingerprint - 1024);
    }

    public synchronized String getLocalName(int fingerprint) {
        return fingerprint < 1024 ? "" : localNames.get(fingerprint - 1024);
    }

    public synchronized int getFingerprint(NamespaceUri uri, String local) {
        Integer fp = fingerprints.get("{" + uri + "}" + local);
        return fp == null ? -1 : fp;
    }

    public StructuredQName getStructuredQName(int fingerprint) {
        return new StructuredQName("", getURI(fingerprint), getLocalName(fingerprint));
    }

    public int allocateClarkName(String expandedName) {
        if (expandedName.startsWith("{")) {
            int close = expandedName.indexOf('}');
            return allocateFingerprint(NamespaceUri.of(expandedName.substring(1, close)), expandedName.substring(close + 1));
        }
        return allocateFingerprint(NamespaceUri.NULL, expandedName);
    }

    public String getEQName(int fingerprint) {
        return "Q{" + getURI(fingerprint) + "}" + getLocalName(fingerprint);
    }

    public String getDisplayName(int fingerprint) {
        return getLocalName(fingerprint);
    }

    public String getClarkName(int fingerprint) {

        NamespaceUri uri = getURI(fingerprint);
        return uri.isEmpty() ? getLocalName(fingerprint) : "{" + uri + "}" + getLocalName(fingerprint);
    }
}
