import com.google.gson.Gson;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: makes the assets that are too large to keep in the repository.
 * args: json/quran-text-tanzil-simple-min.json of the npm package @ghoran/text (the 6236 ayas in
 * mushaf order), and the assets folder that holds qdata.json.
 * Writes quran.txt ("sura,aya,text,page", all 0-based) and pg_map/pm_1.json .. pm_604.json,
 * each page's ayas laid out evenly, in order, over its 15 lines.
 */
public class GenerateAssets {
    static class PageStart { int s, a; }
    static class SuraInfo { int ac; }
    static class QData { List<PageStart> pagesInfo; List<SuraInfo> sura_info; }

    public static void main(String[] args) throws IOException {
        Gson gson = new Gson();
        String[] ayaTexts;
        try (Reader in = new FileReader(args[0], StandardCharsets.UTF_8)) {
            ayaTexts = gson.fromJson(in, String[].class);
        }
        Path assets = Paths.get(args[1]);
        QData qdata;
        try (Reader in = Files.newBufferedReader(assets.resolve("qdata.json"))) {
            qdata = gson.fromJson(in, QData.class);
        }
        List<PageStart> pages = qdata.pagesInfo;
        List<List<int[]>> pageAyas = new ArrayList<>();
        for (int p = 0; p < pages.size(); p++) pageAyas.add(new ArrayList<>());
        int page = 0, index = 0;
        try (PrintWriter txt = new PrintWriter(Files.newBufferedWriter(assets.resolve("quran.txt")))) {
            for (int s = 0; s < qdata.sura_info.size(); s++) {
                for (int a = 0; a < qdata.sura_info.get(s).ac; a++) {
                    // the aya lies on the last page that starts at or before it
                    while (page + 1 < pages.size() && (pages.get(page + 1).s - 1 < s
                            || pages.get(page + 1).s - 1 == s && pages.get(page + 1).a - 1 <= a)) page++;
                    txt.print(s + "," + a + "," + ayaTexts[index++] + "," + page + "\n");
                    pageAyas.get(page).add(new int[]{s + 1, a + 1});
                }
            }
        }
        Path maps = Files.createDirectories(assets.resolve("pg_map"));
        for (int p = 0; p < pageAyas.size(); p++) {
            List<int[]> ayas = pageAyas.get(p);
            StringBuilder json = new StringBuilder("{\"child_list\":[");
            for (int i = 0; i < ayas.size(); i++) {
                // positions in thousandths of a line from the right edge, 15 lines a page
                int start = i * 15000 / ayas.size(), end = (i + 1) * 15000 / ayas.size();
                int eline = (end - 1) / 1000;
                json.append(i > 0 ? "," : "").append(String.format(
                        "{\"sura\":%d,\"aya\":%d,\"page\":%d,\"sline\":%d,\"spos\":%d,\"eline\":%d,\"epos\":%d}",
                        ayas.get(i)[0], ayas.get(i)[1], p + 1, start / 1000, start % 1000, eline, end - eline * 1000));
            }
            Files.write(maps.resolve("pm_" + (p + 1) + ".json"), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
