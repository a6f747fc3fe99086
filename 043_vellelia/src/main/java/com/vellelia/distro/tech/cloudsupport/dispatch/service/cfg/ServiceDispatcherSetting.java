/*
 * Bean for the service-dispatcher setting. It holds a list of rules, each naming a service group
 * and a dispatcher bean, and a list of service groups, each listing its ServiceID patterns. Both
 * lists start empty rather than null, and the setters store whatever list they are given.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.cfg;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务分发配置（distro.tech.cloudsupport.dispatch.service-dispatcher.setting）：
 * rules 把服务组交给指定名称的 IServiceDispatcherProvider，service-groups 定义各组的 ServiceID 通配符。
 */
public class ServiceDispatcherSetting {

    private List<Rule> rules = new ArrayList<>();

    private List<ServiceGroup> serviceGroups = new ArrayList<>();

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public List<ServiceGroup> getServiceGroups() {
        return serviceGroups;
    }

    public void setServiceGroups(List<ServiceGroup> serviceGroups) {
        this.serviceGroups = serviceGroups;
    }

    /**
     * Links one service group, by name, to a dispatcher bean name.
     */
    public static class Rule {
        // 服务组名称
        private String serviceGroup;
        // Dispatcher 的 bean 名称，为空时强制本地调用
        private String dispatcherName;

        public String getServiceGroup() {
            return serviceGroup;
        }

        public void setServiceGroup(String serviceGroup) {
            this.serviceGroup = serviceGroup;
        }

        public String getDispatcherName() {
            return dispatcherName;
        }

        public void setDispatcherName(String dispatcherName) {
            this.dispatcherName = dispatcherName;
        }
    }

    /**
     * A named set of ServiceID wildcard patterns that rules refer to by name; its pattern list
     * also starts empty.
     */
    public static class ServiceGroup {
        private String name;
        // ServiceID 通配符列表
        private List<String> patterns = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getPatterns() {
            return patterns;
        }

        public void setPatterns(List<String> patterns) {
            this.patterns = patterns;
        }
    }
}
