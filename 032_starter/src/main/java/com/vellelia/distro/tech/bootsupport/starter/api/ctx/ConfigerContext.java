/*
 * Collects rewritten configuration files in memory, keyed by file name, layered over original
 * contents that subclasses supply through getFile. Adding a solution writes a '<name>.properties'
 * file holding PARA.-prefixed parameters and the resolver factory class name. It then loads
 * core.properties, using the collected copy if one exists, appends the name to its SOLUTIONS list
 * and stores it back. Because _getFile prefers collected content, each addition builds on the
 * earlier ones. Callers read the final texts from getAdditionalFiles.
 */
package com.vellelia.distro.tech.bootsupport.starter.api.ctx;

import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.yigo.meta.factory.IMetaResolverFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置器上下文，用来进行配置修改。配置将在实际使用时改写核心配置文件。<br/>
 *
 */
public abstract class ConfigerContext {

    private static final Logger log = LoggerFactory.getLogger(ConfigerContext.class);

    private static final String FILENAME_CORE_PROPERTIES = "core.properties";

    private static final String PROP_PARA_PREFIX = "PARA.";

    private static final String PROP_IMPL = "IMPL";

    private static final String PROP_PRIMARY = "PRIMARY";

    private static final String PROP_SOLUTIONS = "SOLUTIONS";

    /**
     * Rewritten file texts by file name; a later addFile with the same name replaces the earlier
     * text.
     */
    private Map<String, String> additionalFiles = new HashMap<>();

    /**
     * Name of the solution marked primary; once it is set, any further primary request throws.
     */
    private String primarySolutionName = null;

    private void addFile(String fileName, String content) {
        additionalFiles.put(fileName, content);
    }

    /**
     * 添加文件
     *
     * @param fileName   文件名称
     * @param properties 属性
     */
    private void addFile(String fileName, Properties properties) {
        // Serializes in .properties text format under a header comment naming the concrete
        // subclass; an IOException is rethrown unchecked through MiscUtil.
        try (Writer w = new StringWriter()) {
            properties.store(w, "Modified by " + getClass().getName());
            String content = w.toString();
            addFile(fileName, content);
        } catch (IOException e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }

    /**
     * Adds a non-primary solution. Both overloads are synchronized on this, so two core.properties
     * read-modify-write cycles can't interleave.
     */
    public synchronized void addSolution(String solutionName, Class<? extends IMetaResolverFactory> resolverFac, Map<String, String> properties) {
        addSolution(solutionName, false, resolverFac, properties);
    }

    /**
     * Example: solutionName 'demo' with properties {path=x} yields demo.properties holding
     * PARA.path=x and IMPL set to the factory's fully qualified class name.
     */
    public synchronized void addSolution(String solutionName, boolean asPrimary, Class<? extends IMetaResolverFactory> resolverFac, Map<String, String> properties) {
        String fileName = solutionName + ".properties";

        // A null map counts as empty, so the file then holds only IMPL, plus PRIMARY when
        // requested.
        if (null == properties) {
            properties = new HashMap<>();
        }
        Properties target = new Properties();

        for (Map.Entry<String, String> en : properties.entrySet()) {
            String key = PROP_PARA_PREFIX + en.getKey();
            String val = en.getValue();
            target.setProperty(key, val);
        }

        // 完全类名
        target.setProperty(PROP_IMPL, resolverFac.getName());

        // Only one primary is allowed per context. The check runs before anything is stored, so a
        // conflicting call leaves both files unchanged.
        if (asPrimary) {
            if (null != primarySolutionName) {
                throw new UnsupportedOperationException("无法设置 '" + solutionName + "' 为主 Solution: " +
                        "与当前主 Solution 设置 '" + primarySolutionName + "' 冲突");
            }
            primarySolutionName = solutionName;
            target.setProperty(PROP_PRIMARY, Boolean.TRUE.toString());
            log.info("已将 Solution '{}' 设置为主 Solution .", solutionName);
        }

        // The solution file is stored before core.properties is read and updated below.
        addFile(fileName, target);

        // 修改 core.properties
        String core = _getFile(FILENAME_CORE_PROPERTIES);
        MiscUtil.$assert(StringUtils.isBlank(core), "未找到 core.properties, 无法执行 addSolution '" + solutionName + "'");

        Properties coreProp = new Properties();
        try (Reader r = new StringReader(core)) {
            coreProp.load(r);
        } catch (IOException e) {
            throw MiscUtil.toRuntimeException(e);
        }

        // Appends rather than replaces. With SOLUTIONS=a and solutionName b, the value becomes
        // 'a,b'; a blank or absent value becomes just 'b'. Adding the same name twice lists it
        // twice.
        String solutions = coreProp.getProperty(PROP_SOLUTIONS);
        if (StringUtils.isBlank(solutions)) {
            coreProp.setProperty(PROP_SOLUTIONS, solutionName);
        } else {
            coreProp.setProperty(PROP_SOLUTIONS, solutions + "," + solutionName);
        }

        // Properties.store writes the whole file out again, so the original layout and comments of
        // core.properties are not kept.
        addFile(FILENAME_CORE_PROPERTIES, coreProp);
    }

    /**
     * 获得文本内容，如果 addFile 中存在同名文件，返回 addFile 的内容，否则返回原始内容
     *
     * @param fileName 文件名称
     * @return 文本内容
     */
    private String _getFile(String fileName) {
        // An empty collected string counts as absent and falls back to the subclass's original
        // text.
        String content = additionalFiles.get(fileName);
        if (StringUtils.isNotEmpty(content)) {
            return content;
        }

        return getFile(fileName);
    }

    /**
     * Subclasses return the original text of a configuration file by name.
     */
    public abstract String getFile(String fileName);

    /**
     * Returns the internal map itself, so edits by the caller change this context's state.
     */
    public Map<String, String> getAdditionalFiles() {
        return additionalFiles;
    }
}
