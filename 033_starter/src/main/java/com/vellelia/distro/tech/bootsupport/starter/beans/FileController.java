/*
 * Serves files held in IFileStorage over HTTP under /remote-files. buildDownloadUrl encodes the
 * view mode, media type, file id and name into a relative path, and fileDownload matches that same
 * path. It reads the whole file from storage under the "remote-files" namespace, may delete it,
 * and returns it with Content-Disposition, Content-Type and cache headers chosen from the path
 * values. Two properties decide whether the stored file is kept and whether clients may cache the
 * response.
 */
package com.vellelia.distro.tech.bootsupport.starter.beans;

import com.vellelia.distro.tech.commons.basis.files.IFileStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FileController {

    /**
     * When false, which is the default, every response carries headers telling clients and proxies
     * not to cache it.
     */
    @Value("${yigo2-distro.temp-file.web-cache.enbale:false}")
    private boolean clientCacheEnabled;

    /**
     * 下载后是否保留文件在服务器上：通常 true 需要配合一个定时任务清理服务器上不必要的文件
     */
    @Value("${yigo2-distro.temp-file.server-cache.enbale:false}")
    private boolean serverCacheEnabled;

    /**
     * View modes in the URL: 10 sends Content-Disposition inline and 20 sends attachment; any
     * other value sends no Content-Disposition header at all.
     */
    public static final int FILE_VIEW_INLINE = 10;
    public static final int FILE_VIEW_DOWNLOAD = 20;

    /**
     * Media type codes in the URL are mapped by calcMediaType, and unknown codes fall back to
     * application/octet-stream.
     */
    public static final int MEDIA_TYPE_BIN = 10;
    public static final int MEDIA_TYPE_PDF = 20;
    public static final int MEDIA_TYPE_EXCEL = 30;
    //继续添加类型...


    private static final String PREFIX_FILE_DOWNLOAD = "/remote-files";
    /**
     * The storage namespace is the URL prefix without its slash, "remote-files", so stored files
     * and their download URLs share one name.
     */
    public static final String FILE_STORAGE_PREFIX = PREFIX_FILE_DOWNLOAD.substring(1);
    /**
     * Returns a path with no leading slash; for example, fileId "a1", fileName "r.pdf",
     * FILE_VIEW_DOWNLOAD and MEDIA_TYPE_PDF give "remote-files/20/20/a1/r.pdf". fileName is
     * appended without encoding.
     */
    public static String buildDownloadUrl(String fileId, String fileName, int fileViewType, int mediaType){
        String url = PREFIX_FILE_DOWNLOAD.substring(1) +"/"+ fileViewType +"/"+ mediaType +"/"+ fileId +"/"+ fileName;
        return url;
    }

    @Autowired
    private IFileStorage fileStorage;

    @RequestMapping(PREFIX_FILE_DOWNLOAD +"/{fileViewType}/{mediaType}/{fileId}/{fileName}")
    public ResponseEntity<InputStreamResource> fileDownload(@PathVariable("fileViewType") int fileViewType,
                                                            @PathVariable("mediaType") int mediaType,
                                                            @PathVariable("fileId") String fileId,
                                                            @PathVariable("fileName") String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {// 文件二进制一次性读入内存内存
            // The whole file is held in memory, so the size it can serve is bounded by the heap.
            out.write(fileStorage.download(FILE_STORAGE_PREFIX, fileId));

            final byte[] bytes = out.toByteArray();
            // The delete runs after the bytes have been copied out, so this response is still
            // served even though the stored copy is gone.
            if (!serverCacheEnabled){
                fileStorage.delete(FILE_STORAGE_PREFIX, fileId);
            }

            try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
                HttpHeaders headers = new HttpHeaders();
                if(FILE_VIEW_INLINE == fileViewType){
                    headers.setContentDisposition(ContentDisposition.builder("inline")
                            .filename(fileName, StandardCharsets.UTF_8).build());
                } else if(FILE_VIEW_DOWNLOAD == fileViewType){
                    headers.setContentDisposition(ContentDisposition.builder("attachment")
                            .filename(fileName, StandardCharsets.UTF_8).build());
                }
                if(!clientCacheEnabled) {
                    headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
                    headers.add("Pragma", "no-cache");
                    headers.add("Expires", "0");
                }

                return ResponseEntity.ok().headers(headers)
                        .contentType(calcMediaType(mediaType))
                        .body(new InputStreamResource(in));
            }
        }
    }

    private MediaType calcMediaType(int mediaType) {
        final MediaType mt;
        switch (mediaType) {
            case MEDIA_TYPE_BIN:
                mt = MediaType.APPLICATION_OCTET_STREAM;
                break;
            case MEDIA_TYPE_PDF:
                mt = MediaType.APPLICATION_PDF;
                break;
            case MEDIA_TYPE_EXCEL:
                mt = new MediaType("application","vnd.ms-excel");
                break;
            default:
                mt = MediaType.APPLICATION_OCTET_STREAM;
        }
        return mt;
    }
}
