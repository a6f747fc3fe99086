/*
 * Serves a GET endpoint that counts logged requests between two timestamps: both query strings are
 * parsed with one shared formatter, then the count comes from the optional access log store, or
 * zero when none is wired in.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.spring.controller;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogDBIO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/monitor")
public class MonitorController {

  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * This field stays null when no IAccessLogDBIO bean exists, so the handler must check it before
   * use.
   */
  @Autowired(required = false)
  private IAccessLogDBIO accessLogDBIO;

  @GetMapping(path = "/request/number")
  public int getRequestNumber(@RequestParam(name = "startTime") String startTime,
      @RequestParam(name = "endTime") String endTime) throws ParseException {
    Date start;
    Date end;
    // SimpleDateFormat is not thread-safe
    synchronized (sdf) {
      start = sdf.parse(startTime);
      end = sdf.parse(endTime);
    }
    // Parsing runs first, so a malformed time still throws ParseException even when no store is
    // present.
    if (accessLogDBIO == null) {
      return 0;
    }
    return accessLogDBIO.getRequestNumber(start, end);
  }
}
