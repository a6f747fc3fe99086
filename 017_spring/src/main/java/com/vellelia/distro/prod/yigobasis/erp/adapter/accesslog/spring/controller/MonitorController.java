/*
 * Exposes a GET endpoint that parses a start and end time and asks the access-log storage bean how
 * many requests were logged in that window.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.spring.controller;

import com.vellelia.yigoee.components.accesslog.api.intf.IStorageDBIO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 监控控制器
 */
@RestController
@RequestMapping(path = "/monitor")
public class MonitorController {

    /**
     * SimpleDateFormat holds mutable state, so this single shared instance is only used inside a
     * synchronized block.
     */
    private static final SimpleDateFormat sdf;

    static {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Optional injection: the field stays null when no IStorageDBIO bean exists.
     */
    @Autowired(required = false)
    private IStorageDBIO accessLogDBIO;

    /**
     * 查询接口指定时间段内调用次数
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 数量
     */
    @GetMapping(path = "/request/number")
    public int getRequestNumber(@RequestParam(name = "startTime") String startTime,
                                @RequestParam(name = "endTime") String endTime)
            throws ParseException {
        Date start;
        Date end;
        // Both parses happen under one lock. Text that does not match "yyyy-MM-dd HH:mm:ss" throws
        // ParseException, which leaves the method before storage is queried.
        synchronized (sdf) {
            start = sdf.parse(startTime);
            end = sdf.parse(endTime);
        }
        return this.accessLogDBIO.getRequestNumber(start, end);
    }
}
