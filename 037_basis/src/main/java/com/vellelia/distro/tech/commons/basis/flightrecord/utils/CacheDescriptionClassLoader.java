/*
 * Reads value describers and sample data back from Java serialization so that their classes
 * resolve to copies defined by this loader rather than by the application's loader. Every instance
 * uses one shared parent CustomClassLoader that holds copies of the cache description API types,
 * so separate per-description loaders see the same definitions of those interfaces. Each instance
 * looks up IDataDescriber through that parent, and CacheDescCLInputStream resolves every class
 * named in the stream through this loader. Because the decoded describer implements the copied
 * interface rather than the application's IDataDescriber, IDataDescriberAdapter calls it
 * reflectively and rebuilds its answers as application-side types.
 */
package com.vellelia.distro.tech.commons.basis.flightrecord.utils;

import com.vellelia.base.bokebase.rediscache.CacheDescription;
import com.vellelia.base.bokebase.rediscache.ICacheDescriptionProvider;
import com.vellelia.base.bokebase.rediscache.IDataDescriber;
import com.vellelia.base.bokebase.rediscache.struct.DescrFormat;
import com.vellelia.base.bokebase.rediscache.struct.KeyType;
import com.vellelia.base.bokebase.rediscache.struct.StoreType;
import com.vellelia.base.bokebase.rediscache.struct.ValueDescription;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public class CacheDescriptionClassLoader extends CustomClassLoader {

    /**
     * API types copied into the shared parent loader, so all per-description loaders agree on one
     * definition of each.
     */
    private static final Class stdClass[] = {
            DescrFormat.class,
            ValueDescription.class,
            IDataDescriber.class,
            KeyType.class,
            StoreType.class,
            CacheDescription.class,
            ICacheDescriptionProvider.class,
    };

    //json 相关引用
    private static final List<Class> orgJson = Collections.unmodifiableList(Arrays.asList(
            org.json.JSONObject.class,
            org.json.JSONException.class,
            org.json.JSONPointerException.class,
            org.json.JSONObject.NULL.getClass(),
            org.json.JSONTokener.class,
            org.json.JSONString.class,
            org.json.JSONArray.class
    ));

    /**
     * Builds the shared loader; a ClassNotFoundException is rethrown unchanged, so a failure
     * surfaces while this class is being initialised.
     */
    private static CustomClassLoader parent(){
        CustomClassLoader classLoader = new CustomClassLoader();
        try {
            classLoader.addClasses(stdClass);
        } catch (ClassNotFoundException e) {
            ExceptionUtils.rethrow(e);
        }
        return classLoader;
    }

    /**
     * Created once, when the class initialises, and shared by every instance made through the
     * public constructor.
     */
    private static final CustomClassLoader parentCommonClassLoader = parent();
    private final Class describerClass;


    public CacheDescriptionClassLoader() {
        this(parentCommonClassLoader);
    }

    private CacheDescriptionClassLoader(CustomClassLoader parent) {
        super(parent);
        try {
            // findClass asks the parent first, so this yields the shared parent's copy of
            // IDataDescriber, not the application's class.
            describerClass = super.findClass(IDataDescriber.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads exactly one object; if it does not implement the copied IDataDescriber, the cast
     * throws ClassCastException.
     */
    public IDataDescriber<?> decodeDataDescriber(byte[] rawData) throws IOException, ClassNotFoundException {
        try (CacheDescCLInputStream in = new CacheDescCLInputStream(new ByteArrayInputStream(rawData))) {
            Object object = in.readObject();
            return new IDataDescriberAdapter(describerClass.cast(object));
        }
    }

    /**
     * Returns the object as read, its classes being this loader's definitions; callers pass it to
     * a describer decoded by the same loader.
     */
    public Object decodeData(byte[] rawData) throws IOException, ClassNotFoundException {
        try (CacheDescCLInputStream in = new CacheDescCLInputStream(new ByteArrayInputStream(rawData))) {
            return in.readObject();
        }
    }

    private class CacheDescCLInputStream extends ObjectInputStream {

        public CacheDescCLInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Resolving through this loader, without initialising the class, makes stream class names
         * bind to its copies rather than the caller's loader.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, CacheDescriptionClassLoader.this);
            } catch (ClassNotFoundException e) {
                return ExceptionUtils.rethrow(e);
            }
        }
    }

    /**
     * Bridges a describer from the copied interface to the application's interface by invoking
     * methods by name.
     */
    private class IDataDescriberAdapter implements IDataDescriber {

        private final Object dataDescriber;

        private IDataDescriberAdapter(Object dataDescriber) {
            this.dataDescriber = dataDescriber;
        }

        @Override
        public ValueDescription describeData(String key, Object o) {
            try {
                // The result is the copied ValueDescription, so its fields are read reflectively
                // as well.
                final Object otherValueDescription = MethodUtils.invokeMethod(dataDescriber, "describeData", key, o);
                final Object description = MethodUtils.invokeMethod(otherValueDescription, "getDescription");
                Object format = MethodUtils.invokeMethod(otherValueDescription, "getFormat");
                ValueDescription valueDescription = new ValueDescription();
                if (description != null) {
                    valueDescription.setDescription(description.toString());
                }

                if (format != null) {
                    // The format is mapped by its enum name, so the two DescrFormat copies must
                    // share constant names or valueOf throws.
                    valueDescription.setFormat(DescrFormat.valueOf(Objects.toString(format)));
                }
                return valueDescription;
            } catch (Exception e) {
                log.warn("OtherClassloaderIDataDescriberAdapter.describeData", e);
                return ExceptionUtils.rethrow(e);
            }
        }

        @Override
        public String describeKey(String s) {
            try {
                // Objects.toString turns a null result into the string "null".
                return Objects.toString(MethodUtils.invokeMethod(dataDescriber, "describeKey", s));
            } catch (Exception e) {
                log.warn("OtherClassloaderIDataDescriberAdapter.describeKey", e);
                return ExceptionUtils.rethrow(e);
            }
        }

        @Override
        public String describeHashKey(String key, String hashKey, Object o) {
            try {
                return Objects.toString(MethodUtils.invokeMethod(dataDescriber, "describeHashKey", key, hashKey, o));
            } catch (Exception e) {
                log.warn("OtherClassloaderIDataDescriberAdapter.describeHashKey", e);
                return ExceptionUtils.rethrow(e);
            }
        }
    }
}
