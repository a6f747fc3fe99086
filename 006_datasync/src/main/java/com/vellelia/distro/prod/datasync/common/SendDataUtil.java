/*
 * Pushes pending DS_DataSync rows to their target systems over HTTP and records each attempt.
 * sendData reads the rows and filters them by send hour and by checking each address against the
 * configured address sets. It posts a form to targetAddress + "/receiveData" through
 * sendHttpRequest and parses the JSON reply as a ServiceResult. It then writes a DS_datasync_d
 * detail row and updates the parent row's failureCount and status. encode builds the request body,
 * and is2str reads the reply.
 */
package com.vellelia.distro.prod.datasync.common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.vellelia.distro.prod.datasync.SpringContextUtil;
import com.vellelia.distro.prod.datasync.config.DataSyncConfig;
import com.vellelia.distro.prod.datasync.struct.ServiceResult;
import com.vellelia.distro.prod.datasync.util.DataSyncUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendDataUtil {
	private final static Logger log = LoggerFactory.getLogger(SendDataUtil.class);

	/**
	 * Sends pending rows (status 0 and below the configured failure cap) in oid order. A single
	 * commit at the end covers every log insert and status update. A row whose address fails
	 * checkAddress is logged and skipped. If anything else throws outside the per-row try, the
	 * commit is never reached.
	 */
	public static void sendData(DefaultContext context) throws Throwable {
		DataSyncConfig dataSyncConfig = SpringContextUtil.getDataSyncConfig();
		Set<String> targetAddressSet = dataSyncConfig.getTargetAddressSet();
		Set<String> sourceAddressSet = dataSyncConfig.getSourceAddressSet();
		int failureMax = SpringContextUtil.getDataSyncConfig().getFailureCount();

		DataTable dataTable = context.getDBManager().execPrepareQuery(
				"select * from DS_DataSync where status = 0 and failureCount<? order by oid asc", failureMax);
		dataTable.beforeFirst();
		while (dataTable.next()) {
			int sendTime = dataTable.getInt("sendTime");
			// The hour is read in the JVM's default time zone for each row. Example: sendTime 14
			// is skipped at 09:xx and sent from 14:00 to 23:59; a skipped row stays pending, so a
			// later run retries it.
			int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if (sendTime == 0 || sendTime <= nowHour) { // 没设时间或到点时间了则转移数据
				String targetAddress = dataTable.getString("targetAddress");
				String sourceAddress = dataTable.getString("sourceAddress");
				try {
					// A rejected address adds no detail row and leaves failureCount unchanged, so
					// the row is selected again on the next run.
					DataSyncUtil.checkAddress(targetAddressSet, targetAddress);
					DataSyncUtil.checkAddress(sourceAddressSet, sourceAddress);
				} catch (Throwable t) {
					log.error(t.getMessage(), t);
					continue;
				}
				Long oid = dataTable.getLong("OID");
				String requestData = dataTable.getString("requestData");
				String businessType = dataTable.getString("businessType");
				String receiveType = dataTable.getString("receiveType");
				int failureCount = dataTable.getInt("FailureCount");
				// Stays 0 unless the target reports success; it is written back in the finally
				// block either way.
				int status = 0;
				int sendCount = dataTable.getInt("sendCount");
				// This is a per-row cap, and 0 falls back to the global cap. Example: failureMax 5
				// and sendCount 0 gives 5. A row with sendCount 3 stops being sent after 3
				// failures, although the query keeps selecting it until 5. A sendCount of 8 is
				// still limited to 5 by the query.
				sendCount = sendCount == 0 ? failureMax : sendCount;

				if (failureCount < sendCount) { // 没超过最大次数
					String postUrl = targetAddress + "/receiveData";
					Date startDate = new Date();
					Date endDate = null;
					String params = "requestData=" + encode(requestData) + "&sendAddress=" + encode(sourceAddress)
							+ "&businessType=" + encode(businessType) + "&receiveType=" + encode(receiveType)
							+ "&targetAddress=" + encode(targetAddress);
					// Default detail text, replaced by the target's message or the exception
					// message when the attempt fails.
					String responseData = "发送成功";
					try {
						// The read timeout is 30 seconds and the connect timeout is 3 seconds.
						ServiceResult<String> connectionResult = sendHttpRequest(postUrl, params, "UTF-8", 30000,
								3000);
						String message = connectionResult.getMessage();
						// A non-200 response is turned into a throwable, so the catch below counts
						// it as a failure with the error body as its text.
						if (!connectionResult.getSuccess()) {
							throw new Error(message);
						}
						// The 200 body must be JSON matching ServiceResult; a parse error also
						// lands in the catch and counts as a failure.
						ServiceResult<String> result = JSONObject.parseObject(message,
								new TypeReference<ServiceResult<String>>() {
								}, new Feature[0]);
						endDate = new Date();
						if (result.getSuccess()) {
							status = 1;
						} else {
							failureCount++;
							responseData = result.getMessage();
						}
					} catch (Throwable t) {
						endDate = new Date();
						failureCount++;
						responseData = t.getMessage();
						log.error(responseData, t);
					} finally {
						context.getDBManager().execPrepareUpdate(
								"insert into DS_datasync_d(OID,SOID,POID,startSendTime,endsendtime,responsedata) values(?,?,?,?,?,?)",
								context.applyNewOID(), oid, 0, startDate, endDate, responseData);
						context.getDBManager().execPrepareUpdate(
								"update DS_datasync set failureCount = ?,status=? where oid =?", failureCount, status,
								oid);
					}
				}
			}
		}
		context.commit();
	}

	/**
	 * Posts datastr as a form body. The returned ServiceResult is successful only for HTTP 200 and
	 * carries the status code and the body, taken from the error stream otherwise, decoded in the
	 * given encoding. Any exception is rethrown wrapped in a RuntimeException, and every stream
	 * and the connection are closed in finally with close errors ignored.
	 */
	private static ServiceResult<String> sendHttpRequest(String postUrl, String datastr, String encoding,
			int readTimeout, int connectTimeout) {
		InputStream is = null;
		OutputStream os = null;
		PrintStream out = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(postUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", "BokeSTS http client/1.0");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setReadTimeout(readTimeout);
			connection.setConnectTimeout(connectTimeout);
			connection.connect();
			os = connection.getOutputStream();
			out = new PrintStream(os, false, encoding);
			out.print(datastr);
			out.flush();
			ServiceResult<String> serviceResult = ServiceResult.success(null);
			if (connection.getResponseCode() == 200) {
				is = connection.getInputStream();
			} else {
				is = connection.getErrorStream();
				serviceResult.setSuccess(false);
			}
			serviceResult.setCode(connection.getResponseCode());
			serviceResult.setMessage(is2str(is, encoding));
			return serviceResult;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * String.valueOf turns null into the text "null", which is then URL-encoded as UTF-8.
	 */
	private static String encode(String value) throws Exception {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and decodes all bytes at once, so a multibyte
	 * character split across chunks is not broken.
	 */
	private static String is2str(InputStream is, String encoding) throws Exception {
		byte[] buf = new byte[1024];
		int i;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((i = is.read(buf)) != -1) {
			baos.write(buf, 0, i);
		}
		String data = baos.toString(encoding);
		return data;
	}
}
