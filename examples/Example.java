/*
 * Trains an encoder on a small mixed Chinese and English corpus and prints one document vector and
 * one query vector. It then writes the statistics to JSON, reloads them into a fresh encoder and
 * encodes the same query again. With an argument, it also encodes the query with the named default
 * instance.
 */
import com.aliyun.dashtext.encoder.SparseVectorEncoder;

import java.util.Arrays;
import java.util.List;

public class Example {
    public static void main(String[] args) throws Exception {
        List<String> corpus = Arrays.asList(
                "向量检索服务支持稀疏向量和稠密向量。",
                "稀疏向量适合关键词检索。",
                "Sparse vectors help keyword search.",
                "Dense vectors capture the meaning of text.");
        SparseVectorEncoder encoder = new SparseVectorEncoder();
        encoder.train(corpus);
        System.out.println("document: " + encoder.encodeDocuments(corpus.get(1)));
        System.out.println("query: " + encoder.encodeQueries("keyword search"));

        String path = "target/bm25_example.json";
        encoder.dump(path);
        // A new encoder must be loaded or trained before encoding, because encoding an empty one
        // throws EMPTY_ENCODER.
        SparseVectorEncoder loaded = new SparseVectorEncoder();
        loaded.load(path);
        System.out.println("loaded " + loaded.getBm25().getDocCount() + " documents from " + path
                + ", query: " + loaded.encodeQueries("keyword search"));

        // With "zh" or "en" as argument, also encode the query with that default instance.
        if (args.length > 0) {
            // Names other than the known defaults, such as "fr", throw INVALID_ARGUMENT.
            SparseVectorEncoder defaults = SparseVectorEncoder.getDefaultInstance(args[0]);
            System.out.println("default " + args[0] + " instance of " + defaults.getBm25().getDocCount()
                    + " documents, query: " + defaults.encodeQueries("keyword search"));
        }
    }
}
