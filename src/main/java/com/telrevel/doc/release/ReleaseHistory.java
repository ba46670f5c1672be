/*
 * Provides the application's current version string, an expiry moment and the list of published
 * releases, all hard-coded. The two constants are fixed at class initialization, while
 * getReleaseList builds a new list of ReleaseInfo entries on each call. Nothing in code links the
 * constants to the list, so keeping them in step is done by hand.
 */
package com.telrevel.doc.release;

import cn.hutool.core.date.DateTime;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ReleaseHistory {
    /**
     * Matches the version of the first, newest entry in getReleaseList; adding a release means
     * changing both places.
     */
    public static final String version = "2.5.6";
	/**
	 * Parsed once when the class loads, using hutool's DateTime.of with the given pattern, so the
	 * text must follow that pattern exactly; it falls on the release day of the newest entry, at
	 * its last second.
	 */
	public static final Date expireTime = DateTime.of("2025-09-21 23:59:59", "yyyy-MM-dd HH:mm:ss");

    /**
     * Returns a fresh mutable list on each call, so a caller can reorder or trim its copy without
     * affecting other callers.
     */
    public static List<ReleaseInfo> getReleaseList() {
        // Double-brace initialization: an anonymous LinkedList subclass whose instance initializer
        // adds the entries, so the returned object's class is not LinkedList itself. Entries run
        // newest first with descending dates, and one version has four dot-separated parts, so
        // order by list position rather than by splitting version strings.
        return new LinkedList<ReleaseInfo>(){{
            add(new ReleaseInfo("2.5.6", "2025-09-21"));
            add(new ReleaseInfo("2.5.5", "2025-08-24"));
            add(new ReleaseInfo("2.5.4", "2025-07-23"));
            add(new ReleaseInfo("2.5.3", "2025-06-23"));
            add(new ReleaseInfo("2.5.2", "2025-05-27"));
            add(new ReleaseInfo("2.5.1", "2025-04-28"));
            add(new ReleaseInfo("2.5.0", "2025-03-26"));
            add(new ReleaseInfo("2.4.9", "2025-02-21"));
            add(new ReleaseInfo("2.4.8", "2025-01-26"));
            add(new ReleaseInfo("2.4.7", "2024-12-22"));
            add(new ReleaseInfo("2.4.6", "2024-11-25"));
            add(new ReleaseInfo("2.4.5", "2024-10-31"));
            add(new ReleaseInfo("2.4.4", "2024-10-20"));
            add(new ReleaseInfo("2.4.3", "2024-09-21"));
            add(new ReleaseInfo("2.4.2.1", "2024-08-20"));
            add(new ReleaseInfo("2.4.2", "2024-08-14"));
            add(new ReleaseInfo("2.4.1", "2024-07-30"));
            add(new ReleaseInfo("2.4.0", "2024-07-10"));
            add(new ReleaseInfo("2.3.9", "2024-06-24"));
            add(new ReleaseInfo("2.3.8", "2024-06-06"));
            add(new ReleaseInfo("2.3.7", "2024-05-27"));
            add(new ReleaseInfo("2.3.6", "2024-05-02"));
            add(new ReleaseInfo("2.3.5", "2024-04-20"));
            add(new ReleaseInfo("2.3.4", "2024-03-26"));
            add(new ReleaseInfo("2.3.3", "2024-03-12"));
            add(new ReleaseInfo("2.3.2", "2024-03-01"));
            add(new ReleaseInfo("2.3.1", "2024-02-20"));
            add(new ReleaseInfo("2.3.0", "2024-01-22"));
            add(new ReleaseInfo("2.2.9", "2024-01-05"));
            add(new ReleaseInfo("2.2.8", "2023-12-20"));
            add(new ReleaseInfo("2.2.7", "2023-12-05"));
            add(new ReleaseInfo("2.2.6", "2023-12-01"));
            add(new ReleaseInfo("2.2.5", "2023-11-16"));
            add(new ReleaseInfo("2.2.4", "2023-11-08"));
            add(new ReleaseInfo("2.2.3", "2023-10-31"));
            add(new ReleaseInfo("2.2.2", "2023-10-15"));
            add(new ReleaseInfo("2.2.1", "2023-09-18"));
            add(new ReleaseInfo("2.2.0", "2023-09-04"));
            add(new ReleaseInfo("2.1.9", "2023-08-16"));
            add(new ReleaseInfo("2.1.8", "2023-07-31"));
            add(new ReleaseInfo("2.1.7", "2023-07-12"));
            add(new ReleaseInfo("2.1.6", "2023-06-26"));
            add(new ReleaseInfo("2.1.5", "2023-06-03"));
            add(new ReleaseInfo("2.1.4", "2023-05-19"));
            add(new ReleaseInfo("2.1.3", "2023-05-09"));
            add(new ReleaseInfo("2.1.2", "2023-04-24"));
            add(new ReleaseInfo("2.1.1", "2023-03-28"));
            add(new ReleaseInfo("2.1.0", "2023-03-12"));
            add(new ReleaseInfo("2.0.9", "2023-02-26"));
            add(new ReleaseInfo("2.0.8", "2023-02-18"));
            add(new ReleaseInfo("2.0.7", "2023-02-04"));
            add(new ReleaseInfo("2.0.6", "2023-01-29"));
            add(new ReleaseInfo("2.0.5", "2023-01-07"));
            add(new ReleaseInfo("2.0.4", "2022-12-29"));
            add(new ReleaseInfo("2.0.3", "2022-12-18"));
            add(new ReleaseInfo("2.0.2", "2022-12-14"));
            add(new ReleaseInfo("2.0.1", "2022-12-04"));
            add(new ReleaseInfo("2.0.0", "2022-11-01"));
        }};
    }
}
