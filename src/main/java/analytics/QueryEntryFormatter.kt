package analytics

import java.net.URLEncoder

class QueryEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        // Key and value are URL-encoded: ("a", "b c&d") gives "a=b+c%26d".
        return URLEncoder.encode(entry.key, "UTF-8") + "=" + URLEncoder.encode(entry.value, "UTF-8")
    }
}
