package com.vellelia.distro.tech.commons.basis.dependency;

/**
 * 可按依赖关系排序的对象, 由 DependencySortCore 使用
 */
public interface IDependencySortable {

	/**
	 * 本对象所依赖的类名: 这些类的对象排在本对象之前
	 */
	String[] getDependencyClasses();

	/**
	 * 依赖本对象的类名: 这些类的对象排在本对象之后
	 */
	String[] getDependentClasses();
}
