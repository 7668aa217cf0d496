package com.galtenor.kxqp.cleanmaster;

import com.galtenor.kxqp.cleanmaster.manager.CleanManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of a scan, as the clean screen lists it: per category (in the order found) a list of
 * groups, each with its files and their total size.
 */
public class JunkSummarizer {

    public static class CacheEntry {
        public long size;
        public String formatSize;
        public List<String> paths = new ArrayList<>();
    }

    /**
     * One map per category: category name to its groups (group name to entry).
     */
    public final List<Map<String, List<Map<String, CacheEntry>>>> groupedCaches = new ArrayList<>();

    /**
     * Adds a found file to its category and group.
     */
    public void add(BaseAppUselessModel model) {
        List<Map<String, CacheEntry>> groups = null;
        for (Map<String, List<Map<String, CacheEntry>>> category : groupedCaches) {
            if (category.containsKey(model.category)) {
                groups = category.get(model.category);
            }
        }
        if (groups == null) {
            groups = new ArrayList<>();
            Map<String, List<Map<String, CacheEntry>>> category = new LinkedHashMap<>();
            category.put(model.category, groups);
            groupedCaches.add(category);
        }
        CacheEntry entry = null;
        for (Map<String, CacheEntry> group : groups) {
            if (group.containsKey(model.group)) {
                entry = group.get(model.group);
            }
        }
        if (entry == null) {
            entry = new CacheEntry();
            Map<String, CacheEntry> group = new LinkedHashMap<>();
            group.put(model.group, entry);
            groups.add(group);
        }
        entry.paths.add(model.path);
        entry.size += model.size;
        entry.formatSize = CleanManager.getInstance().formatSize(entry.size);
    }

    public long getTotalSize(String category) {
        long total = 0;
        for (Map<String, List<Map<String, CacheEntry>>> map : groupedCaches) {
            List<Map<String, CacheEntry>> groups = map.get(category);
            if (groups != null) {
                for (Map<String, CacheEntry> group : groups) {
                    for (CacheEntry entry : group.values()) {
                        total += entry.size;
                    }
                }
            }
        }
        return total;
    }
}
