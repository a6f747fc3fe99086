/*
 * Writes attachment files through the platform storage utility, records each one as a row in a
 * table named by the subclass, and reads, lists and counts those rows. Every public method does
 * its work inside SessionUtils.processWithContext, which supplies the DefaultContext used for
 * database and storage access. save writes the bytes first, then inserts a row whose TOKEN column
 * holds the returned path. getPreviewFileList and getTotalCountAttachment build the same WHERE
 * clause through getSqlCond, so a page and the total agree on which rows match.
 */
package com.vellelia.distro.prod.wechat.common.impl;

import com.vellelia.distro.prod.wechat.common.intf.WxFileStorage;
import com.vellelia.distro.prod.wechat.common.struc.AttachmentStruct;
import com.vellelia.distro.prod.wechat.common.struc.FileLoadStruct;
import com.vellelia.distro.prod.wechat.common.util.DBTypeUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.StorageUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class DefaultWxFileStorage implements WxFileStorage {

    /**
     * Subclasses supply the table name. It is concatenated directly into every SQL string here
     * rather than bound as a parameter, so it must be a plain table identifier.
     */
    public abstract String getAttachmentTable();

    @Override
    public String save(byte[] byteData, AttachmentStruct attachmentStruct) throws IOException {
        return SessionUtils.processWithContext("", new SessionUtils.YigoRunnable<String>() {
            @Override
            public String run(DefaultContext ctx) throws Throwable {
                // Reads the form's caption from its metadata so that it can be stored in
                // DOCCAPTION.
                String formCaption = ctx.getVE().getMetaFactory().getMetaForm(attachmentStruct.getFormKey()).getCaption();
                // The file is written before the row is inserted; the returned path becomes both
                // the TOKEN column and the method's result.
                String filepath = StorageUtil.writeFile(ctx,
                        attachmentStruct.getFileName(),
                        attachmentStruct.getFormKey(),
                        attachmentStruct.getDocId(), "", "" ,
                        byteData);

                IDBManager idbManager = ctx.getDBManager();
                long oid = ctx.applyNewOID();
                // The argument order matches the column list in the insert below, and the document
                // id fills both SOID and DOCID.
                List<Object> args = new ArrayList<>();
                args.add(oid);
                args.add(attachmentStruct.getDocId());
                args.add(attachmentStruct.getDocId());
                args.add(formCaption);
                args.add(attachmentStruct.getFormKey());
                args.add(filepath);
                args.add(attachmentStruct.getFileName());
                String sql = "insert into " + getAttachmentTable() + " (OID,SOID,DOCID,DOCCAPTION,FORMKEY,TOKEN,FILENAME) " +
                        "values (?,?,?,?,?,?,?)";
                idbManager.execPrepareUpdate(sql, args);
                return filepath;
            }
        });
    }

    @Override
    public byte[] download(FileLoadStruct fileLoadStruct) {
        return SessionUtils.processWithContext("", new SessionUtils.YigoRunnable<byte[]>() {
            @Override
            public byte[] run(DefaultContext ctx) throws Throwable {
                return StorageUtil.readFile(ctx, fileLoadStruct.getFormKey(), fileLoadStruct.getFilePath());
            }
        });
    }

    @Override
    public List<AttachmentStruct> getPreviewFileList(int pageNo, int pageSize, String fileNameStr, String formKeyStr) {
        // Returns one AttachmentStruct per row of the requested page, with the TOKEN column
        // filling its filePath.
        return SessionUtils.processWithContext("", ctx -> {
            IDBManager dbManager = ctx.getDBManager();

            List<Object> params = new ArrayList<>();
            String sql = getSql(pageNo, pageSize, fileNameStr, formKeyStr, params, ctx);
            DataTable data = dbManager.execPrepareQuery(sql, params.toArray());

            List<AttachmentStruct> list = new ArrayList<>();

            // Moves the cursor before the first row so that the loop's first next() lands on row
            // one.
            data.beforeFirst();
            while (data.next()) {
                String token = data.getString("TOKEN");
                String fileName = data.getString("FILENAME");
                String formKey = data.getString("FORMKEY");
                long docid = data.getLong("DOCID");
                AttachmentStruct attachmentStruct = new AttachmentStruct(formKey,fileName ,docid , token);
                list.add(attachmentStruct);
            }
            return list;
        });

    }

    private String getSql(int pageNo, int pageSize, String fileNameStr, String formKeyStr, List<Object> params,
                          DefaultContext ctx) throws Throwable {
        String sqlCond = getSqlCond(fileNameStr, formKeyStr, params);
        //分页sql
        String sql = "SELECT TOKEN,FILENAME,FORMKEY,DOCID FROM  " + getAttachmentTable() + sqlCond;
        // Page numbers start at 1: pageNo 3 with pageSize 10 skips (3-1)*10 = 20 rows and then
        // takes the next 10.
        sql = DBTypeUtils.adaptSqlRange(ctx, sql, (pageNo - 1) * pageSize, pageSize);
        return sql;
    }

    /**
     * The WHERE clause of the list and of its count; adds one value to params for each placeholder.
     */
    private String getSqlCond(String fileNameStr, String formKeyStr, List<Object> params) {
        // Starting with 1=1 lets each optional filter be appended with AND, whether or not an
        // earlier filter was added.
        String sqlCond = " WHERE 1=1 ";
        // 过滤条件以参数方式传入
        if (!StringUtils.isBlank(fileNameStr)) {
            sqlCond += " AND fileName like ?";
            params.add("%" + fileNameStr + "%");
        }
        if (!StringUtils.isBlank(formKeyStr)) {
            sqlCond += " AND formKey like ?";
            params.add("%" + formKeyStr + "%");
        }
        return sqlCond;
    }

    /**
     * Counts the rows that getPreviewFileList filters by file name and form key, over all pages.
     */
    @Override
    public int getTotalCountAttachment(String fileNameStr, String formKeyStr) {
        return SessionUtils.processWithContext("", ctx -> {
            IDBManager dbManager = ctx.getDBManager();
            List<Object> params = new ArrayList<>();
            String countSql = "SELECT count(OID) TOTALCOUNT FROM  " + getAttachmentTable()
                    + getSqlCond(fileNameStr, formKeyStr, params);
            DataTable countData = dbManager.execPrepareQuery(countSql, params.toArray());
            // A count query returns a single row, so first() positions the cursor on it before the
            // value is read.
            countData.first();
            int totalCount = countData.getInt("TOTALCOUNT");
            return totalCount;
        });
    }
}
