/*
 * Builds a multipart/form-data body. Parts are queued with add, addFile and addParsms, and data()
 * joins each part's stream and then the closing boundary into one SequenceInputStream. params()
 * supplies the Charset and Content-Type headers that carry the random boundary; they must be sent
 * with the body so the receiver can split it. A ParamPart writes one section per name, and a
 * FilePart writes its header lines, the file bytes and a line end.
 */
package com.fast.request;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class Multipart implements Request.ParamProvider{
    private final String _lineEnd = "\r\n";
    /**
     * Random for each instance; the same value appears in the Content-Type header and in every
     * delimiter.
     */
    private final String _boundary =  "----" + UUID.randomUUID().toString();
    /**
     * Each section opens with "--", the boundary and CRLF; the end boundary adds "--" before the
     * CRLF to close the body.
     */
    private final String _chunkBoundary  =  "--" + _boundary +  _lineEnd;
    private final String _endBoundary = "--" + _boundary +  "--" + _lineEnd;
    private List<Part> _items = new ArrayList<>();
    private Map<String, String> _headers = new HashMap<>();
    public Multipart() {
        _headers.put("Charset", "utf-8");
        _headers.put("Content-Type", "multipart/form-data;boundary=" + _boundary);
    }
    private String boundary() {
        return _boundary;
    }
    private String chunkBoundary() {
        return _chunkBoundary;
    }
    private String endBoundary() {
        return _endBoundary;
    }
    public void add(Part item) {
        _items.add(item);
    }
    public void addFile(File file,String id,String fileName,String mimType) {
        add(new FilePart(file, id, fileName, mimType));
    }
    /**
     * The part is queued before it is returned, so parameters added to it later still appear,
     * because its data() is read only when the body is built.
     */
    public ParamPart addParsms() {
        ParamPart part = new ParamPart();
        add(part);
        return part;
    }
    public void addFile(File file,String id) {
        add(new FilePart(file, id,null, null));
    }
    @Override
    public Map<String, String> params() {
        return _headers;
    }
    public interface Part {
        InputStream data() throws FileNotFoundException;
    }
    public  class ParamPart implements Part{
        private Map<String, String> _params = new HashMap<>();
        public ParamPart parameter(String name,String value) {
            _params.put(name, value);
            return this;
        }
        @Override
        public InputStream data() {
            // For {a=1} this gives "--<boundary>\r\nContent-Disposition:form-data;
            // name=\"a\"\r\n\r\n1\r\n"; an empty part contributes no bytes, and getBytes uses the
            // platform default charset.
            StringBuilder builder = new StringBuilder();
            for(Map.Entry<String, String> entry : _params.entrySet()) {
                builder.append(chunkBoundary());// 定界符
                builder.append("Content-Disposition:form-data; name=\""+ entry.getKey() + "\"");// 描述信息
                builder.append(_lineEnd);//回车换行
                builder.append(_lineEnd);//回车换行     
                builder.append(entry.getValue());
                builder.append(_lineEnd);//回车换行     
            }
            return new ByteArrayInputStream(builder.toString().getBytes());
        }
        
    }
    public  class FilePart implements Part{
        private File _file;
        private String _fileID;
        private String _fileName;
        private String _mimType;
        public FilePart(File file,String fileID,String fileName,String mimType) {
            _file = file;
            _fileID = fileID;
            _fileName = fileName;
            _mimType = mimType;
        }
        @Override
        public InputStream data() throws FileNotFoundException {
            StringBuilder builder = new StringBuilder();
            builder.append(chunkBoundary());// 定界符
            builder.append("Content-Disposition:form-data; name=\"" + _fileID + "\"; filename=\""+  (_fileName == null ? _file.getName() : _fileName ) + "\"" + _lineEnd);// 描述信息
            if(_mimType != null )
                builder.append("Content-Type:"+ _mimType +  _lineEnd);// 描述信息
            builder.append(_lineEnd);//回车换行
            Vector<InputStream> vector = new Vector<>();
            vector.add(new ByteArrayInputStream(builder.toString().getBytes()));
            vector.add(new FileInputStream(_file));
            vector.add(new ByteArrayInputStream(_lineEnd.getBytes()));
            return new SequenceInputStream(vector.elements());
        }
    }
    /**
     * Calls each part's data() in the order the parts were added, so files are opened at this
     * point; with no parts the body is only the end boundary.
     */
    public InputStream data() throws IOException {
        Vector<InputStream> streams = new Vector<>();
        for (Part item : _items) {
            streams.add(item.data());
        }
        streams.add(new ByteArrayInputStream(endBoundary().getBytes()));
        return new SequenceInputStream(streams.elements());
    }
}
