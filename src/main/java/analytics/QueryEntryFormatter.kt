package analytics

class QueryEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        // Joined as given, with no URL encoding: ("a", "b") gives "a=b".
        return entry.key + "=" + entry.value
    }
}
