/*
 * A fastjson property pre-filter that leaves named properties out during serialization, optionally
 * only for objects of one class. The constructors collect the non-null names into a set, and apply
 * checks the class and then the set for each property.
 */
package com.selnolix.common.utils;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.PropertyPreFilter;

import java.util.HashSet;
import java.util.Set;

public class JsonExcludePropertyFilter implements PropertyPreFilter {
    private final Class<?> clazz;
    private final Set<String> excludes = new HashSet<String>();

    public JsonExcludePropertyFilter(Class<?> clazz, String... properties) {
      this.clazz = clazz;
      for (String property : properties) {
        if (property != null) {
          excludes.add(property);
        }
      }
    }

    public JsonExcludePropertyFilter(String... properties) {
      this(null, properties);
    }

    public Class<?> getClazz() {
      return clazz;
    }

    public Set<String> getExcludes() {
      return excludes;
    }

    @Override
    public boolean apply(JSONSerializer jsonSerializer, Object object, String propertyName) {
      if (object == null) {
        return true;
      }
      // Returning false for other classes drops all their properties; a null class applies the
      // exclusions to every object.
      if (clazz != null && !clazz.isInstance(object)) {
        return false;
      }
      return !excludes.contains(propertyName);
    }
}
