/*
 * Builds the list of font families a reader can offer: three built-in families, then the family
 * names read from .ttf files in the card's Fonts folder. The names from the files are cached in a
 * static map after the first scan.
 */
package com.evrevex.njsw.util;

import com.talrivel.android.util.TtfInfo;
import com.talrivel.fbreader.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * 阅读器可选的字体：系统的三种字体族，以及存储卡 Fonts 目录下 ttf 文件中的字体族
 */
public class AndroidFontUtil {
    private static final String[] SYSTEM_FAMILIES = {"sans-serif", "serif", "monospace"};
    /** 字体族名 -> 字体文件 */
    private static Map<String, File> ourFontFiles;

    private static synchronized Map<String, File> fontFiles(boolean forceReload) {
        // Scans only on first use or when forceReload is set; the method lock keeps two threads
        // from scanning at once.
        if (ourFontFiles == null || forceReload) {
            ourFontFiles = new TreeMap<>();
            File[] files = new File(Paths.cardDirectory() + "Fonts").listFiles();
            // listFiles returns null for a missing or unreadable folder, which leaves the map
            // empty.
            if (files != null) {
                for (File file : files) {
                    // The extension check ignores case, so FONT.TTF is scanned too.
                    if (!file.getName().toLowerCase().endsWith(".ttf")) {
                        continue;
                    }
                    try (InputStream is = new FileInputStream(file)) {
                        String family = TtfInfo.parse(is).getFontFamily();
                        // When two files declare the same family, the first file listed wins, and
                        // listFiles does not define that order.
                        if (family != null && !ourFontFiles.containsKey(family)) {
                            ourFontFiles.put(family, file);
                        }
                    } catch (IOException e) {
                        // 不是可读的字体文件
                    }
                }
            }
        }
        return ourFontFiles;
    }

    /**
     * 按顺序加入系统字体族和字体文件中的字体族；forceReload 时重新扫描字体目录
     */
    public static void fillFamiliesList(ArrayList<String> families, boolean forceReload) {
        for (String family : SYSTEM_FAMILIES) {
            families.add(family);
        }
        for (String family : fontFiles(forceReload).keySet()) {
            // Skips a family from a file that matches one already listed, for example a ttf that
            // declares serif.
            if (!families.contains(family)) {
                families.add(family);
            }
        }
    }

    /**
     * 字体族的实际名字：系统字体族及已知字体文件中的字体族不变，大小写不同时给出已知的写法，其余按 sans-serif
     */
    public static String realFontFamilyName(String fontFamily) {
        for (String family : SYSTEM_FAMILIES) {
            if (family.equalsIgnoreCase(fontFamily)) {
                return family;
            }
        }
        for (String family : fontFiles(false).keySet()) {
            if (family.equalsIgnoreCase(fontFamily)) {
                return family;
            }
        }
        // Anything that does not match, including null, falls back to sans-serif; for example,
        // SERIF becomes serif.
        return SYSTEM_FAMILIES[0];
    }
}
