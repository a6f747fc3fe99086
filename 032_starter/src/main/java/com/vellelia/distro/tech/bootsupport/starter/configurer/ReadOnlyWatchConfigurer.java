/*
 * Runs a periodic health check of the database on read-only servers. At startup, IDBWatcher
 * implementations are found with ServiceLoader, ordered by DependencySortCore and kept in a static
 * list. The scheduled task exits early unless the server is read-only and Yigo initialization has
 * finished. Otherwise it runs the check under trace logging inside a Yigo context and uses the
 * first watcher that supports the database type. The result either clears or sets an
 * unavailability mark on YigoInstanceManager.
 */
package com.vellelia.distro.tech.bootsupport.starter.configurer;

import com.vellelia.distro.tech.bootsupport.starter.config.ReadOnlyDbCheckConfig;
import com.vellelia.distro.tech.bootsupport.starter.i18n.StringTable;
import com.vellelia.distro.tech.bootsupport.starter.readonly.impl.MySQLDBWatcher;
import com.vellelia.distro.tech.bootsupport.starter.readonly.intf.IDBWatcher;
import com.vellelia.distro.tech.bootsupport.starter.readonly.struc.DBReadOnlyStatus;
import com.vellelia.distro.tech.bootsupport.starter.readonly.struc.DBWatchData;
import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.commons.basis.dependency.DependencySortCore;
import com.vellelia.distro.tech.commons.basis.trace.TraceUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yes.mid.base.ServerSetting;
import com.vellelia.yigo.common.trace.TraceSystemManager;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class ReadOnlyWatchConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(ReadOnlyWatchConfigurer.class);

    /**
     * Static and shared by all instances; its order decides which watcher handles a database type,
     * because the lookup takes the first match.
     */
    private static final List<IDBWatcher> dbWatcherList = new ArrayList<IDBWatcher>();

    @Autowired
    private YigoInstanceManager yigoInstanceManager;

    @Autowired
    private ReadOnlyDbCheckConfig config;

    @PostConstruct
    public void initDBWatcher() {

        ServiceLoader<IDBWatcher> loader = ServiceLoader.load(IDBWatcher.class);

        List<IDBWatcher> cache = new ArrayList<IDBWatcher>();

        for (Iterator<IDBWatcher> it = loader.iterator(); it.hasNext();) {
            cache.add(it.next());
        }

        // Sorted so that the dependency order from DependencySortCore becomes the lookup order.
        dbWatcherList.addAll(DependencySortCore.sort(cache));

    }

    /**
     * db检查，默认5分钟检查一次
     */
    @Scheduled(cron = "${yigoee.tech.bootsupport.readonly-follower.db-watch.schedule: 0 */5 * * * ?}")
    public void task() {

        ServerSetting serverSetting = ServerSetting.getInstance();
        // ServerSetting can be null before Yigo has started, and writable servers have no replica
        // to check, so the task does nothing in those cases.
        if (null == serverSetting || !serverSetting.isReadOnly() || !yigoInstanceManager.isInitializationComplete()) {
            return;
        }

        // Wraps the check in trace logging at INFO level; the lambda returns null only because the
        // helper expects a result.
        TraceSystemManager.withTraceLog(() -> {

            this.doReadOnlyCheck();

            return null;
        }, this, true, logger, Level.INFO);

    }

    private void doReadOnlyCheck() {

        try {

            // Runs inside a Yigo context so that a DBManager for the configured database is
            // available.
            SessionUtils.processWithContext(null, context -> {

                IDBManager idbManager = context.getDBManager();

                // 查找 执行IDBWatcher

                IDBWatcher watcher = getSuitableDBWather(idbManager);

                // When no watcher supports the database, the existing unavailability mark is left
                // unchanged, whatever it is.
                if (null == watcher) {
                    logger.warn("找不到对应IDBWatcher处理只读健康检查");
                    return null;
                }

                // The config carries the replication delay threshold that the watcher compares
                // against.
                DBWatchData watchData = watcher.doCheck(context, config);

                if (DBReadOnlyStatus.OK.equals(watchData.getStatus())) {
                    logger.info("只读服务健康检擦正常");
                    // The mark is keyed by MySQLDBWatcher.class whichever watcher ran, so an OK
                    // result clears marks set by earlier failures or exceptions.
                    yigoInstanceManager.cleanUnavaliableEvent(MySQLDBWatcher.class);
                    return null;
                }

                logger.error(watchData.getDescription());

                yigoInstanceManager.markUnavaliableReason(MySQLDBWatcher.class, watchData.getReason());

                return null;

            });

        } catch (Exception e) {

            logger.error(e.getMessage(), e);

            // Any exception, including one thrown by doCheck, marks the server unavailable with a
            // localized message that carries the current trace id.
            yigoInstanceManager.markUnavaliableReason(MySQLDBWatcher.class, dbErrI18N());

        }

    }

    /**
     * 查找支持当前数据库类型的 dbWatch，找不到时返回 null
     */
    private IDBWatcher getSuitableDBWather(IDBManager dbManager) {
        // Returns the first watcher in sorted order whose support() accepts the database type, or
        // null when none does.
        for (IDBWatcher watcher : dbWatcherList) {
            if (watcher.support(dbManager.getDBType())) {
                return watcher;
            }
        }

        return null;
    }

    private String dbErrI18N() {
        return StringTable.i18N(null, "DBReadOnlyCheckFaild", TraceUtil.getTraceId());
    }

}
