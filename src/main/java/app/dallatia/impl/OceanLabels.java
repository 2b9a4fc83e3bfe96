/*
 * Keeps a registry of named map labels at fixed positions, grouped by category, and answers which
 * label lies nearest a point at a given zoom. addOceanLabels fills the registry with localized
 * ocean names once per language tag, passing each one through addLabel, which copies the rule's
 * limits into a LabelEntry and skips duplicates by a text key. findLabel then scans one category's
 * entries, filtering by zoom and distance and breaking ties by language. All registry state is
 * static, so every instance reads and writes the same maps and set.
 */
package app.dallatia.impl;

import com.azure.android.maps.control.MapMath;
import com.azure.android.maps.control.data.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OceanLabels {

    /**
     * Inner, non-static class, so each entry is created through an OceanLabels instance; its
     * limits are copied from a rule at creation, so later changes to the rule's fields don't reach
     * existing entries.
     */
    public class LabelEntry {
        public String name;
        public Double maxDistance;
        public Double minZoom;
        public Double maxZoom;

        public Position position;
        /**
         * Set by addLabel to the full language tag after construction; findLabel compares it
         * exactly to prefer entries in the requested language.
         */
        public String language;

        public LabelEntry(String name, Double maxDistance, Double minZoom, Double maxZoom, Position position) {
            this.name = name;
            this.maxDistance = maxDistance;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.position = position;
        }
    }

    /**
     * Category to entries here, and category to their duplicate-check keys on the next line;
     * addLabel creates both lists for a category together, so they stay paired.
     */
    public static Map<String, List<LabelEntry>> labelsByCategory = new HashMap<>();
    public static Map<String, List<String>> keysByCategory = new HashMap<>();
    /**
     * Aliases of the two maps above, not copies: a change made through either name shows through
     * both.
     */
    public static Map<String, List<LabelEntry>> labelEntries = labelsByCategory;
    public static Map<String, List<String>> labelKeys = keysByCategory;
    /**
     * A tag is recorded even when no labels exist for it, so later calls with that tag do nothing.
     */
    public static Set<String> loadedLanguages = new HashSet<>();

    public void addOceanLabels(String language) {
        if (loadedLanguages.add(language)) {
            // One rule serves every label added in this call; addLabel copies its limits into each
            // entry rather than keeping the rule.
            MapLabelController.LabelRule labelRule = new MapLabelController.LabelRule();
            labelRule.names = new String[]{"Ocean label", "Ocean name"};
            labelRule.category = "water";
            labelRule.minZoom = 0;
            // findLabel returns an ocean entry only when the query point is strictly closer than
            // this.
            labelRule.maxDistance = 3950000;
            labelRule.featureNames = Arrays.asList("Ocean", "Ocean or sea");

            // Only the part before the first hyphen picks the names, while the full tag is stored;
            // "en-US" and "en-GB" both get the English names, as separate entries, because their
            // keys and language fields differ.
            String languageCode = language.split("-")[0];
            switch (languageCode) {
                case "en": {
                    // Positions are longitude then latitude; each ocean gets a northern and a
                    // southern point, and findLabel returns whichever is nearer the query.
                    addLabel("Pacific Ocean", labelRule, new Position(-170, 32), language);
                    addLabel("Pacific Ocean", labelRule, new Position(-138, -27), language);
                    addLabel("Atlantic Ocean", labelRule, new Position(-40, 32), language);
                    addLabel("Atlantic Ocean", labelRule, new Position(-17, -29), language);
                    addLabel("Indian Ocean", labelRule, new Position(77, -26), language);
                    break;
                }
                case "es": {
                    addLabel("Océano Pacífico", labelRule, new Position(-170, 32), language);
                    addLabel("Océano Pacífico", labelRule, new Position(-138, -27), language);
                    addLabel("Océano Atlántico", labelRule, new Position(-40, 32), language);
                    addLabel("Océano Atlántico", labelRule, new Position(-17, -29), language);
                    break;
                }
                case "fr": {
                    addLabel("Océan Pacifique", labelRule, new Position(-170, 32), language);
                    addLabel("Océan Pacifique", labelRule, new Position(-138, -27), language);
                    addLabel("Océan Atlantique", labelRule, new Position(-40, 32), language);
                    addLabel("Océan Atlantique", labelRule, new Position(-17, -29), language);
                    break;
                }
                // Only the two Pacific points are registered for this language.
                case "ja": {
                    addLabel("太平洋", labelRule, new Position(-170, 32), language);
                    addLabel("太平洋", labelRule, new Position(-138, -27), language);
                    break;
                }
                case "pt": {
                    addLabel("Oceano Pacífico", labelRule, new Position(-170, 32), language);
                    addLabel("Oceano Pacífico", labelRule, new Position(-138, -27), language);
                    addLabel("Oceano Atlântico", labelRule, new Position(-40, 32), language);
                    addLabel("Oceano Atlântico", labelRule, new Position(-17, -29), language);
                    break;
                }
                // Any other language code adds nothing, though the tag stays recorded.
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Returns the nearest entry whose zoom range contains forZoom, with inclusive bounds, and
     * whose distance is under maxDistance. A null bound, or a maxZoom of 0 (a rule that sets
     * none), means no limit. Returns null for an
     * unknown category or no match. On a tie an entry in the map's language wins; otherwise the
     * later entry wins.
     */
    public LabelEntry findLabel(String category, Position atPosition, double forZoom, String language) {
        List<LabelEntry> entries = labelsByCategory.get(category);

        if (entries != null) {
            LabelEntry closestEntry = null;
            // Starting at Double.MAX_VALUE lets the first entry that passes the filters be taken.
            double closestDistance = Double.MAX_VALUE;

            for (LabelEntry entry :
                 entries) {
                // Bounds are inclusive: with minZoom 0 and no maxZoom, both zoom 0 and zoom 22
                // pass.
                if ((entry.minZoom == null || forZoom >= entry.minZoom)
                        && (entry.maxZoom == null || entry.maxZoom == 0 || forZoom <= entry.maxZoom)) {
                    double distance = MapMath.getDistanceTo(entry.position, atPosition);
                    // Strict comparison, so an entry exactly maxDistance away is rejected.
                    if (entry.maxDistance == null
                            || distance < entry.maxDistance) {
                        // Example: entries A tagged "fr" then B tagged "en" at equal distance.
                        // Query "en" picks B; query "fr" keeps A; query "de" picks B, the later
                        // one.
                        if (distance < closestDistance || (distance <= closestDistance
                                && (isLanguage(entry, language) || !isLanguage(closestEntry, language)))) {
                            closestEntry = entry;
                            closestDistance = distance;
                        }
                    }
                }
            }

            return closestEntry;
        }
        return null;
    }

    /**
     * Null-safe on both sides; the match is exact, so "en" does not match an entry tagged "en-US".
     */
    private static boolean isLanguage(LabelEntry entry, String language) {
        return entry != null && language != null && language.equals(entry.language);
    }

    public void addLabel(String name, MapLabelController.LabelRule labelRule, Position position, String language) {
        // The key joins name, longitude, latitude and the full language tag, so the same name at
        // the same point under another tag is a distinct entry.
        String key = String.format("%s_%s_%s_%s", name, position.getLongitude(), position.getLatitude(), language);

        List<String> keys;
        List<LabelEntry> entries;

        // Creates both lists the first time a category is seen, so the get calls below find them.
        if (!keysByCategory.containsKey(labelRule.category)) {
            keysByCategory.put(labelRule.category, new ArrayList<>());
            labelsByCategory.put(labelRule.category, new ArrayList<>());
        }
        keys = keysByCategory.get(labelRule.category);
        entries = labelsByCategory.get(labelRule.category);

        if (keys != null
                && entries != null) {
            // Skip labels that were already added
            if (!keys.contains(key)) {
                // Entries are appended in call order, and findLabel favours later entries on equal
                // distance, so this order can decide ties.
                LabelEntry entry = new LabelEntry(name, labelRule.maxDistance, labelRule.minZoom, labelRule.maxZoom, position);
                entry.language = language;
                entries.add(entry);
                // Recorded only after the entry is stored, so each key has a matching entry.
                keys.add(key);
            }
        }
    }
}
