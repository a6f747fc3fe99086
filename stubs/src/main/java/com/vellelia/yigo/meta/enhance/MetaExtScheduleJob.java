// Stand-in for the Yigo platform's schedule job list of the Enhance, in order.
package com.vellelia.yigo.meta.enhance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaExtScheduleJob implements Iterable<MetaScheduleJob> {

	private final List<MetaScheduleJob> jobs = new ArrayList<MetaScheduleJob>();

	public synchronized void add(MetaScheduleJob job) {
		jobs.add(job);
	}

	public synchronized MetaScheduleJob get(String key) {
		for (MetaScheduleJob j : jobs) {
			if (j.getKey().equals(key)) {
				return j;
			}
		}
		return null;
	}

	@Override
	public synchronized Iterator<MetaScheduleJob> iterator() {
		return new ArrayList<MetaScheduleJob>(jobs).iterator();
	}
}
