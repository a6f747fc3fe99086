/*
 * Base for YAML parsers whose subclasses map an action type to an Action class. support is true
 * exactly when that mapping is non-null, and parse lets SnakeYAML build an instance of the mapped
 * class from the text.
 */
package com.vellelia.distro.tech.action.base.loaders.abs;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.base.loaders.intf.YamlActionParser;

import org.yaml.snakeyaml.Yaml;

public abstract class ByClassYamlActionParser implements YamlActionParser {

    public abstract Class<? extends Action> getSupportClass(String type);

    @Override
    public boolean support(String type) {
        Class<?> clazz = getSupportClass(type);
        return null != clazz;
    }

    @Override
    public Action parse(String type, String yaml) {
        Class<? extends Action> clazz = this.getSupportClass(type);
        Yaml y = new Yaml();
        Action action = (Action) y.loadAs(yaml, clazz);
        return action;
    }

}
