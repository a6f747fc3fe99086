/*
 * Defines classes from raw bytes and remembers them by name, so isolated copies of chosen classes
 * can be loaded. By default its parent is the system loader's parent, so classes on the
 * application classpath are not visible unless added here. addClassBytes defines each entry of a
 * batch while keeping the batch visible in tmpClasses, so that defining one class can pull in
 * another class of the same batch, such as a superclass, on demand through findClass. Each class
 * the parent cannot supply is defined once and a hash of its bytes is recorded, and md5 joins
 * those hashes.
 */
package com.vellelia.distro.tech.commons.basis.flightrecord.utils;

import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomClassLoader extends ClassLoader{

    protected static final Logger log = LoggerFactory.getLogger(CacheDescriptionClassLoader.class);

    /**
     * Classes this loader defined, keyed by binary name; also used to return an earlier definition
     * instead of defining it twice.
     */
    private final Map<String, Class> classes = new HashMap<>();

    private final Set<String> classMd5 = new HashSet<>();

    /**
     * Holds the batch being added, only for the duration of addClassBytes; null at all other
     * times.
     */
    private transient Map<String, byte[]> tmpClasses;

    public CustomClassLoader() {
        super(ClassLoader.getSystemClassLoader().getParent());
    }

    protected CustomClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * Synchronized so that two batches never share tmpClasses or race on the classes map.
     */
    synchronized public List<Class> addClassBytes(Map<String, byte[]> classes) {
        try {
            tmpClasses = Collections.unmodifiableMap(classes);
            final ArrayList<Class> list =  new ArrayList<>();
            for (Map.Entry<String,byte[]> pair : classes.entrySet()) {
                list.add(defineClass(pair.getKey(), pair.getValue()));
            }
            return Collections.unmodifiableList(list);
        } finally {
            // Cleared even on failure, so later lookups cannot define leftovers from a failed
            // batch.
            tmpClasses = null;
        }
    }

    synchronized public List<Class> addClasses(Class...classes) throws ClassNotFoundException {
        // distinct drops repeated Class objects; two different classes with the same name make
        // toMap throw IllegalStateException.
        return addClassBytes(Arrays.stream(classes).distinct().collect(Collectors.toMap(cls -> cls.getName(), cls -> YFRUtils.getClassBytes(cls))));
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            ClassLoader parent = super.getParent();
            if (parent != null) {
                return parent.loadClass(name);
            }
        } catch (ClassNotFoundException e) {
        }
        if (classes.containsKey(name)) {
            return classes.get(name);
        }
        if (tmpClasses != null && tmpClasses.containsKey(name)) {
             return defineClass(name, tmpClasses.get(name));
        }
        return super.findClass(name);
    }

    /**
     * The parent wins over the supplied bytes, so a name the parent can load is never redefined
     * here and no hash is recorded for it.
     */
    private Class defineClass(String name, byte[] data) {
        ClassLoader parent = super.getParent();
        if (parent != null) {
            try {
                return parent.loadClass(name);
            } catch (ClassNotFoundException e) {
            }
        }
        if (classes.containsKey(name)) {
            return classes.get(name);
        }
        final Class cls = super.defineClass(name, data, 0, data.length);
        classes.put(name, cls);
        String md5 = Hashing.goodFastHash(64).hashBytes(data).toString();
        classMd5.add(md5);
        return cls;
    }

    public String md5() {
        // Sorting makes the result independent of the order in which classes were added.
        return classMd5.stream().sorted().collect(Collectors.joining());
    }
}
