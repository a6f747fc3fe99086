/*
 * Tests object storage in three ways: through S3FileStorage and S3BucketManager against an
 * S3Server on port 18246, through the OSS attachment provider behind /attach, and through
 * FileController's download URLs and PrintPDF, which read the same storage. An upload returns an
 * id that download and delete take back together with the bucket name. The server is static and
 * started once for the class, so stored objects and buckets persist across tests. The bucket test
 * removes the bucket it creates.
 */
package com.vellelia.distro.prod.oss.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;
import com.vellelia.distro.prod.oss.support.aws.s3.S3FileStorage;
import com.vellelia.distro.prod.oss.support.aws.s3.config.S3AutoConfig;
import com.vellelia.distro.prod.oss.support.aws.s3.manager.S3BucketManager;
import com.vellelia.distro.tech.bootsupport.starter.beans.FileController;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.file.util.AttachmentUtil;
import com.vellelia.yigo.mid.util.ContextBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import stubs.s3.S3Server;

/**
 * Object storage: S3FileStorage / S3BucketManager against the S3 stand-in (on the port the
 * test settings name), the OSS attachment provider through the platform's /attach, and 033's
 * /remote-files and PrintPDF redirect over the same IFileStorage bean.
 */
class OssStorageTest extends AbstractAppTest {

	private static S3Server server;

	@Autowired
	private S3FileStorage fileStorage;

	@Autowired
	private S3AutoConfig s3AutoConfig;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 18246 must be the S3 endpoint the test settings configure, or every storage call
		// fails to connect.
		server = new S3Server(18246, "stub-ak");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void fileStorageUploadsDownloadsAndDeletes() throws Exception {
		byte[] data = "对象存储 & data".getBytes(StandardCharsets.UTF_8);
		String id = fileStorage.upload("Test-Files", new ByteArrayInputStream(data));
		assertArrayEquals(data, fileStorage.download("Test-Files", id));
		assertTrue(fileStorage.delete("Test-Files", id));
		// Once an object is deleted, downloading its id throws a RuntimeException rather than
		// returning empty data.
		assertThrows(RuntimeException.class, () -> fileStorage.download("Test-Files", id));
		// The upload goes to a nested path, yet the download uses only the first segment as
		// bucket, so the returned id must carry the rest of the path.
		String nested = fileStorage.upload("Test-Files/docs/-1", new ByteArrayInputStream(data));
		assertArrayEquals(data, fileStorage.download("Test-Files", nested));
	}

	@Test
	void bucketManagerCreatesChecksListsAndRemoves() {
		S3BucketManager buckets = new S3BucketManager(s3AutoConfig);
		// Bucket names end up lower case: creating "Bucket-Test" makes "bucket-test". Creating an
		// existing bucket throws, and removing a missing one returns false.
		assertFalse(buckets.checkBucketExist("bucket-test"));
		buckets.createBucket("Bucket-Test");
		assertTrue(buckets.checkBucketExist("bucket-test"));
		assertTrue(buckets.listBuckets().stream().anyMatch(b -> b.name().equals("bucket-test")));
		assertThrows(RuntimeException.class, () -> buckets.createBucket("bucket-test"));
		assertTrue(buckets.removeBucket("bucket-test"));
		assertFalse(buckets.checkBucketExist("bucket-test"));
		assertFalse(buckets.removeBucket("bucket-test"));
	}

	@Test
	void attachmentProviderStoresInBucketYigoAttachment() throws Throwable {
		String clientID = AppTestSupport.loginAdmin(rest);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
		byte[] data = "附件内容".getBytes(StandardCharsets.UTF_8);
		// The upload answer is a JSON string holding the stored path; that path reads the same
		// bytes back, both directly from bucket yigo-attachment and through /attach.
		String path = JSON.parseObject(rest.postForObject("/attach?clientID={c}&provider=OSSCustomAttachmentProvider"
				+ "&formKey=DS_DataSync&fileName=a.txt&oid=1", new HttpEntity<>(data, headers), String.class, clientID), String.class);

		assertArrayEquals(data, fileStorage.download("yigo-attachment", path));
		assertArrayEquals(data, rest.getForObject("/attach?clientID={c}&provider=OSSCustomAttachmentProvider"
				+ "&formKey=DS_DataSync&path={p}", byte[].class, clientID, path));
		// The provider is called with a context from ContextBuilder, which is closed in finally
		// even if the delete fails.
		DefaultContext ctx = ContextBuilder.create();
		try {
			AttachmentUtil.newProvider("OSSCustomAttachmentProvider", ctx.getVE()).delete(ctx, "DS_DataSync", path);
		} finally {
			ctx.close();
		}
		assertThrows(RuntimeException.class, () -> fileStorage.download("yigo-attachment", path));
	}

	@Test
	void remoteFileIsServedOnceThenDeleted() throws Exception {
		// The first GET of the download URL serves the file as a PDF attachment; a second GET gets
		// 500, showing the file was removed after it was served.
		byte[] data = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);
		String id = fileStorage.upload(FileController.FILE_STORAGE_PREFIX, new ByteArrayInputStream(data));
		String url = "/" + FileController.buildDownloadUrl(id, "报表.pdf", FileController.FILE_VIEW_DOWNLOAD,
				FileController.MEDIA_TYPE_PDF);

		ResponseEntity<byte[]> resp = rest.getForEntity(url, byte[].class);
		assertEquals(200, resp.getStatusCodeValue());
		assertArrayEquals(data, resp.getBody());
		assertEquals(MediaType.APPLICATION_PDF, resp.getHeaders().getContentType());
		assertEquals("attachment", resp.getHeaders().getContentDisposition().getType());
		assertEquals(500, rest.getForEntity(url, byte[].class).getStatusCodeValue());
	}

	@Test
	void printPdfIsRedirectedToARemoteFile() {
		// PrintPDF answers with a JSON string holding a relative URL under remote-files/10/20/;
		// fetching that URL returns bytes starting with %PDF.
		ResponseEntity<String> resp = AppTestSupport.servlet(rest, "service", "WebPrintService", "cmd", "PrintPDF",
				"formKey", "DS_DataSync", "oid", "1", "clientID", AppTestSupport.loginAdmin(rest));
		assertEquals(200, resp.getStatusCodeValue(), resp.getBody());
		String url = JSON.parseObject(resp.getBody(), String.class);
		assertTrue(url.startsWith("remote-files/10/20/"), url);
		byte[] pdf = rest.getForObject("/" + url, byte[].class);
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
	}
}
