package net.fennetro.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Class providing a text search index for strings. Can be instantiated as contains, startsWith, endsWith or wordStartsWith filter.
 */
public class StringSearchIndex<T> {

    //Stores which words are in which text by their ids.
    private TreeMap<String, TreeSet<Long>> invertedIndex;
    //Maps texts (incl. data objects) to ids
    private TreeMap<Long, IndexEntry<T>> documents;
    //For string contains search: Word dictionary holding N-grams of 3.
    private TreeMap<String, HashSet<String>> dictionary;
    /**
     * Next id to hand out. Ids start at 0, rise by one per added text and are never reused, even
     * after removeData.
     */
    private long currentDocId;
    private String filterType;

    /**
     * filterType must be non-null, usually "contains", "startsWith", "endsWith" or
     * "wordStartsWith". Any other value tokenizes like wordStartsWith and never fills the
     * dictionary.
     */
    public StringSearchIndex(String filterType) {
        invertedIndex = new TreeMap<String, TreeSet<Long>>();
        documents = new TreeMap<Long, IndexEntry<T>>();
        dictionary = new TreeMap<String, HashSet<String>>();
        currentDocId = 0;
        this.filterType = filterType;
    }

    /**
     * Adds a text to the search index
     *
     * @param text a textual expression
     * @param data data that should be associated with the search index entry
     */
    public synchronized void addText(String text, T data) {
        // The id is taken before the counter moves on, so every added text gets a fresh id, even
        // when its text equals an earlier one.
        long docId = currentDocId;
        currentDocId++;

        documents.put(docId, new IndexEntry<>(text, data));
        for (String word : prepareTokens(text)) {
            // startsWith and endsWith yield the whole sanitized text as one token, which is empty
            // for text without letters or digits. Such texts get a document id but no index key.
            if (!"".equals(word)) {
                insertGramsToDict(word);
                TreeSet<Long> treeSet = invertedIndex.get(word);
                if (treeSet == null) {
                    treeSet = new TreeSet<Long>();
                    invertedIndex.put(word, treeSet);
                }
                treeSet.add(docId);
            }
        }
    }

    /**
     * Adds a text to the search index
     *
     * @param text a textual expression
     */
    public void addText(String text) {
        addText(text, null);
    }

    /**
     * Removes all texts associated with the given data object from the search index
     *
     * @param data see addText
     */
    public synchronized void removeData(T data) {
        // Entries added without a data object cannot be removed here.
        if (data == null) return;
        ArrayList<Long> docIdsToDelete = new ArrayList<>();

        for (Map.Entry<Long, IndexEntry<T>> docEntry : documents.entrySet()) {
            if (data.equals(docEntry.getValue().getData())) {
                docIdsToDelete.add(docEntry.getKey());
            }
        }

        for (Long docId : docIdsToDelete) {
            documents.remove(docId);
            // The id is taken out of every posting set, but emptied sets and dictionary words stay
            // in place.
            for (TreeSet<Long> set : invertedIndex.values()) {
                set.remove(docId);
            }

        }

    }

    /**
     * Search for query string in inverted index
     *
     * @param query
     * @return docIds of matching Documents (case insensitive)
     */
    private synchronized TreeSet<Long> queryInvertedIndex(String query) {
        TreeSet<Long> result = new TreeSet<Long>();

        // Keys from query up to query followed by the highest char are exactly those starting with
        // query, so "ber" finds "berlin" and "bern".
        for (TreeSet<Long> set : invertedIndex.subMap(query, query + Character.MAX_VALUE).values()) {
            result.addAll(set);
        }

        return result;
    }

    /**
     * Search for query string in dictionary
     *
     * @param query
     * @return words that have a gram starting with the query string in the dictionary
     */
    private synchronized Set<String> queryDictionary(String query) {
        HashSet<String> result = new HashSet<String>();

        for (HashSet<String> set : dictionary.subMap(query, query + Character.MAX_VALUE).values()) {
            result.addAll(set);
        }

        return result;
    }

    /**
     * The dictionary yields words sharing a gram with any query word, and their ids are collected.
     * Only documents whose sanitized text contains every blank-separated part of the query, in any
     * order, are kept.
     */
    private synchronized Set<Long> containsQuery(String query) {
        // Use dictionary to get words containing grams starting with the ngrams
        String[] words = prepareTokens(query);
        Set<String> result = new TreeSet<String>();
        for (String word : words) {
            for (String ngram : prepareGrams(word)) {
                result.addAll(queryDictionary(ngram));
            }
        }
        // Use inverted index to get all ids of docs containing one of the words
        TreeSet<Long> result2 = new TreeSet<Long>();
        for (String word : result) {
            if (invertedIndex.get(word) != null)
                result2.addAll(invertedIndex.get(word));
        }
        // Filter results by testing whether the document text contains all words of the query
        query = sanitizeInput(query);
        // split drops trailing empty strings, so a trailing blank left by sanitizeInput adds no
        // empty part.
        String[] grams = query.split(" ");
        TreeSet<Long> result3 = new TreeSet<>();
        for (Long id : result2) {
            String text = sanitizeInput(documents.get(id).getDocument());
            boolean passedAll = true;
            for (String gram : grams) {
                if (!text.contains(gram)) {
                    passedAll = false;
                    break;
                }
            }
            if (passedAll)
                result3.add(id);
        }
        return result3;
    }

    /**
     * Queries the search index for a given textual expression.
     *
     * @param query a textual expression
     * @return ids of documents that pass the query
     */
    public synchronized Set<Long> query(String query) {
        if (this.filterType.equals("contains"))
            return containsQuery(query);

        // Each token must prefix-match some indexed word, and ids are intersected across tokens.
        String[] words = prepareTokens(query);
        //Result is initialized with the first word
        TreeSet<Long> result = null;
        for (String word : words) {
            if (result == null)
                result = queryInvertedIndex(word);
            else
                result.retainAll(queryInvertedIndex(word));
        }
        // A query without letters or digits has no tokens and matches nothing.
        return (result == null) ? new TreeSet<Long>() : result;
    }

    /**
     * Queries the search index for a given textual expression.
     *
     * @param query a textual expression
     * @return id-entry pairs of documents that pass the query
     */
    public TreeMap<Long, IndexEntry<T>> queryDirect(String query) {
        // For an empty query this returns the live document map, not a copy.
        if (query == null || query.length() == 0)
            return this.getEntries();

        Set<Long> resultIds = query(query);
        TreeMap<Long, IndexEntry<T>> result = new TreeMap<>();
        for (Long id : resultIds) {
            result.put(id, documents.get(id));
        }
        return result;

    }

    /**
     * Prepares the given input string such that only lowercase letters and digits are present, umlauts are transcribed
     * and all other characters are converted to single blanks.
     *
     * @param text A textual expression
     * @return Prepared text.
     */
    private String sanitizeInput(String text) {
        // Umlauts expand to two chars, hence the extra capacity. Runs of other chars, including
        // letters with other accents, collapse into one blank, never leading but possibly
        // trailing: "Straße 12!" becomes "strasse 12 ".
        StringBuilder sb = new StringBuilder(text.length() + 10);
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            if (c == '\u00e4') {
                sb.append("ae");
            } else if (c == '\u00f6') {
                sb.append("oe");
            } else if (c == '\u00fc') {
                sb.append("ue");
            } else if (c == '\u00df') {
                sb.append("ss");
            } else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Tokenizes and prepares input string according to filterType.
     *
     * @param text A textual expression
     * @return Tokenized text.
     */
    private String[] prepareTokens(String text) {
        String clean = sanitizeInput(text);

        if (this.filterType.equals("startsWith")) {
            return new String[]{clean};
        }
        if (this.filterType.equals("endsWith")) {
            // Reversing turns suffix matching into the prefix search of queryInvertedIndex. The
            // query is reversed too, so "hof" becomes "foh" and finds "fohnhab" from "Bahnhof".
            return new String[]{new StringBuilder(clean).reverse().toString()};
        }
        if (this.filterType.equals("wordStartsWith")) {
            // After sanitizing, only blanks are left among these separators, and split drops empty
            // tokens.
            return StringUtils.split(clean, " ,.-;:");
        }

        // Any other filter type is tokenized like wordStartsWith
        return StringUtils.split(clean, " ,.-;:");
    }

    /**
     * Splits a textual expression into grams of 3 chars.
     *
     * @param text A textual expression
     * @return the grams.
     */
    private String[] prepareGrams(String text) {
        // Short words stay whole and unpadded, so as a query they prefix-match every gram that
        // begins with them.
        if (text.length() <= 3) {
            return new String[]{text};
        }

        ArrayList<String> list = new ArrayList<>();

        String[] words = text.split(" ");
        for (String word : words) {
            String inputWithPadding = "$$" + word + "$$";

            // Grams include both front pads but only one trailing pad, so "abcd" yields "$$a",
            // "$ab", "abc", "bcd", "cd$".
            for (int i = 0; i < inputWithPadding.length() - 3; i++) {
                String ngram = inputWithPadding.substring(i, i + 3);
                list.add(ngram);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Inserts the grams of a textual expression into the dictionary.
     *
     * @param text a textual expression
     */
    private void insertGramsToDict(String text) {
        // Only contains mode fills the dictionary.
        if (this.filterType.equals("contains")) {
            String[] inputWithPadding = prepareGrams(text);

            for (String ngram : inputWithPadding) {
                HashSet<String> set = dictionary.get(ngram);
                if (set == null) {
                    set = new HashSet<String>();
                    dictionary.put(ngram, set);
                }
                set.add(text);
            }
        }
    }

    /**
     * Return document object associated with specific id
     *
     * @param docId
     * @return Associated document object
     */
    public T getData(long docId) {
        // Throws NullPointerException for an id never handed out or already removed.
        return this.documents.get(docId).getData();
    }

    /**
     * Return document text associated with specific id
     *
     * @param docId
     * @return Associated document text
     */
    public String getText(long docId) {
        return this.documents.get(docId).getDocument();
    }

    /**
     * Return map with all entries
     *
     * @return All entries by document id
     */
    public TreeMap<Long, IndexEntry<T>> getEntries() {
        // This is the internal map itself, so changes to it bypass the inverted index and the
        // lock.
        return this.documents;
    }


    /**
     * Class that wraps document texts and associated data objects.
     */
    public static class IndexEntry<T> {

        public String document;
        public T data;

        public IndexEntry(String text, T data) {
            document = text;
            this.data = data;
        }

        public String getDocument() {
            return document;
        }

        public T getData() {
            return data;
        }

        @Override
        public String toString() {
            return document;
        }
    }
}
