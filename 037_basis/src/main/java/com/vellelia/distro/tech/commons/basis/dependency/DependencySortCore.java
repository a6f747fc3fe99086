package com.vellelia.distro.tech.commons.basis.dependency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 按 IDependencySortable 声明的依赖关系排序; 其它对象及无先后要求的对象保持原有顺序
 */
public class DependencySortCore {

	/**
	 * Sorts the list in place where it can be changed, and returns the sorted order. Items in a
	 * dependency cycle keep their original order after the others.
	 */
	public static <T> List<T> sort(List<T> items) {
		if (null == items || items.size() < 2) {
			return items;
		}
		int n = items.size();
		// before[i] holds the indexes that must come before item i
		List<Set<Integer>> before = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			before.add(new HashSet<>());
		}
		for (int i = 0; i < n; i++) {
			if (items.get(i) instanceof IDependencySortable) {
				IDependencySortable s = (IDependencySortable) items.get(i);
				for (int j : indexesOf(items, s.getDependencyClasses())) {
					if (j != i) {
						before.get(i).add(j);
					}
				}
				for (int j : indexesOf(items, s.getDependentClasses())) {
					if (j != i) {
						before.get(j).add(i);
					}
				}
			}
		}
		List<T> result = new ArrayList<>(n);
		boolean[] done = new boolean[n];
		while (result.size() < n) {
			int next = -1;
			for (int i = 0; i < n && next < 0; i++) {
				if (!done[i] && allDone(before.get(i), done)) {
					next = i;
				}
			}
			if (next < 0) {
				// a cycle: take the first one left
				for (int i = 0; next < 0; i++) {
					next = done[i] ? -1 : i;
				}
			}
			done[next] = true;
			result.add(items.get(next));
		}
		try {
			for (int i = 0; i < n; i++) {
				items.set(i, result.get(i));
			}
		} catch (UnsupportedOperationException e) {
			// an unmodifiable list: only the returned one is sorted
		}
		return result;
	}

	private static boolean allDone(Set<Integer> idxs, boolean[] done) {
		for (int i : idxs) {
			if (!done[i]) {
				return false;
			}
		}
		return true;
	}

	private static List<Integer> indexesOf(List<?> items, String[] classNames) {
		List<Integer> result = new ArrayList<>();
		if (null == classNames) {
			return result;
		}
		for (String cn : classNames) {
			for (int i = 0; i < items.size(); i++) {
				if (null != items.get(i) && items.get(i).getClass().getName().equals(cn)) {
					result.add(i);
				}
			}
		}
		return result;
	}
}
