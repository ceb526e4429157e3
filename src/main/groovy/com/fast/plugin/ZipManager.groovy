/*
 * Edits a zip archive by staging changes and writing them out in one pass. The constructor copies
 * the source archive to a temp file and opens that copy, so the target path may equal the source
 * path. The add and delete calls only record pending items in a map and removed paths in a set. On
 * save, each pending item is written first, then every original entry that is neither removed nor
 * replaced. The item classes open their input lazily at save time and release it in close; save
 * closes and deletes the temp copy, so get must be used before save.
 */
package com.fast.plugin

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Zip管理器
 */
class ZipManager {

    /**
     * 抽象Zip子项
     */
    abstract class ZipItem {

        /**
         * @属性 zip子项的名称
         */
        public String Name

        /**
         * 获取Zip子项输入流
         */
        abstract InputStream getInputStream() throws IOException

        /**
         * 关闭Zip子项
         */
        abstract void close() throws IOException
    }

    /**
     * Zip流项
     */
    class StreamItem extends ZipItem {
        /**
         * The caller's stream is returned as is every time, so its content can be written only
         * once, and close closes the caller's stream.
         */
        private InputStream _in

        /**
         * @param path zip中的路径
         * @param stream Zip子项的输入流
         */
        def StreamItem(String path, InputStream stream) {
            Name = path
            _in = stream
        }

        @Override
        public InputStream getInputStream() {
            //不需要重新实例化,调用该方法后该输入流会被直接写入Zip
            return _in
        }

        @Override
        void close() throws IOException {
            if (_in != null){
                _in.close()
            }
        }
    }

    /**
     * Zip文件项
     */
    class FileItem extends ZipItem {
        /**
         * The file is opened only when getInputStream runs during save, so it must exist then, not
         * when it is added.
         */
        private File _file
        private InputStream _in

        /**
         * @param path zip中的路径
         * @param file Zip子项的文件
         */
        def FileItem(String path, File file) {
            Name = path
            _file = file
        }

        @Override
        public InputStream getInputStream() throws IOException{
            // Each call opens a new stream and replaces _in; close only closes the most recent
            // one.
            _in = new FileInputStream(_file)
            return _in
        }

        @Override
        void close() throws IOException {
            if (_in != null){
                _in.close()
            }
        }
    }

    /**
     * Zip文件成员项
     */
    class ZipEntryItem extends ZipItem {
        /**
         * The ZipFile belongs to the caller, and close here closes only the member stream, so the
         * caller must keep it open until save has finished.
         */
        private ZipFile _file
        private String _name
        private InputStream _in

        /**
         * @param path zip中的路径
         * @param file Zip文件
         * @param name Zip文件中的成员路径(或文件路径)
         */
        def ZipEntryItem(String path, ZipFile file, String name) {
            Name = path
            _file = file
            _name = name
        }

        @Override
        public InputStream getInputStream() throws IOException {
            //Zip文件由调用方管理,此处只打开成员的输入流
            ZipEntry e = _file.getEntry(_name)
            _in = _file.getInputStream(e)
            return _in
        }

        @Override
        void close() throws IOException {
            if (_in != null){
                _in.close()
            }
        }
    }

    /**
     * Zip文件项
     */
    class ZipFileItem extends ZipItem {
        /**
         * Only the archive path is kept; the archive is opened in getInputStream and closed in
         * close, so this item owns it.
         */
        private String _file
        private String _name
        private InputStream _in
        private ZipFile _zip

        /**
         * @param path zip中的路径
         * @param file Zip文件路径
         * @param name Zip文件中的成员路径(或文件路径)
         */
        def ZipFileItem(String path, String file, String name) {
            Name = path
            _file = file
            _name = name
        }

        @Override
        public InputStream getInputStream() throws IOException{
            //本方法会打开zip对象,在close中关闭
            _zip = new ZipFile(_file)

            ZipEntry e = _zip.getEntry(_name)
            _in = _zip.getInputStream(e)
            return _in
        }

        @Override
        void close() throws IOException {
            if (_in != null){
                _in.close()
            }
            if (_zip != null){
                _zip.close()
            }
        }
    }

    private String _path
    private String _target
    private ZipFile _zipFile
    private File _temp
    /**
     * Pending additions keyed by their path in the archive; HashMap gives no write order, and
     * adding a path again replaces the earlier item without closing it.
     */
    private Map<String, ZipItem> _addMap = new HashMap<String, ZipItem>()
    /**
     * Paths to leave out; save checks them only against entries of the original archive.
     */
    private Set<String> _rmSet = new HashSet<String>()

    /**
     * 覆盖源文件构造zip管理器
     * @param path 指定Zip源文件的路径,且覆盖源文件
     */
    public static ZipManager create(String path)throws IOException {
        return new ZipManager(path)
    }

    /**
     * 指定目标zip路径构造zip管理器
     * @param path 指定Zip源文件
     * @param target 指定Zip目标文件
     */
    public static ZipManager create(String path, String target)throws IOException {
        return new ZipManager(path, target)
    }

    def ZipManager(String path) throws IOException {
        // Using the source as the target means save overwrites the source file.
        this(path, path)
    }

    def ZipManager(String path, String target) throws IOException {
        _path = path
        _target = target

        //如果源档不存在,则创建一个默认空的zip文件
        File src = new File(_path)
        // A missing source is created as an empty archive, with parent directories if needed, so
        // that the ZipFile below can open it.
        if (!src.exists()){
            if (src.getParentFile() != null && !src.getParentFile().exists()){
                src.getParentFile().mkdirs()
            }
            src.createNewFile()
            new ZipOutputStream(new FileOutputStream(_path)).close()
        }

        //将源文件复制到临时文件
        _temp = File.createTempFile(UUID.randomUUID().toString(), ".temp")

        InputStream inStream = new FileInputStream(path)
        OutputStream outStream = new FileOutputStream(_temp)
        copy(inStream, outStream)
        inStream.close()
        outStream.close()

        // Both get and save read original entries through this handle on the copy.
        _zipFile = new ZipFile(_temp)
    }

    /**
     * 添加Zip子项
     * @param path zip中的路径
     * @param item zip子项
     */
    public void add(String path, ZipItem item){
        //目标档中新加项替换已存在的项
        _addMap.put(path, item)
        //已被添加的项如果又被删除了,则去除删除标识
        if (_rmSet.contains(path)){
            // For example, delete("a.txt") then add("a.txt", f) removes the mark, so the new
            // content is written instead of being dropped.
            _rmSet.remove(path)
        }
    }

    /**
     * 添加输入流内容到Zip文件
     * @param path 存放在zip文件中的路径名称
     * @param inStream 输入流
     */
    public void add(String path, InputStream inStream){
        add(path, new StreamItem(path, inStream))
    }

    /**
     * 添加文件到Zip
     * @param path 存放在zip文件中的路径名称
     * @param file 文件
     */
    public void add(String path, File file){
        add(path, new FileItem(path, file))
    }

    /**
     * For example, add("b", s) then delete("b") drops the pending item and marks "b", so an
     * original "b" is also skipped; deleting an unknown path only adds a mark.
     */
    public void delete(String path){
        //从添加项中去除
        if (_addMap.containsKey(path)){
            _addMap.remove(path)
        }
        //标识需要删除path对应的zip对象
        _rmSet.add(path)
    }

    /**
     * 添加目录到zip文件
     * @param dirPath 存放在zip文件中的路径
     * @param dir 添加的目录地址
     */
    public void addDirectory(String dirPath, File dir){
        // Subdirectories recurse with "/"-joined prefixes; directories get no entry of their own,
        // so an empty directory adds nothing.
        for (File file in dir.listFiles()){
            if (file.isFile()) {
                add(dirPath + "/" + file.name, new FileItem(dirPath + "/" + file.name, file))
            }
            else{
                addDirectory(dirPath + "/" + file.getName(), file)
            }
        }
    }

    /**
     * 添加Zip文件中的文件
     * @param path 存放在zip文件中的路径名称
     * @param zipFile zip文件
     * @param name zip文件中的项目名称
     */
    public void add(String path, ZipFile zipFile, String name){
        add(path, new ZipEntryItem(path, zipFile, name))
    }

    /**
     * 添加Zip文件中的文件
     * @param path 存放在zip文件中的路径名称
     * @param zipFile zip文件
     * @param name zip文件中的项目名称
     */
    public void add(String path, String zipFile, String name){
        add(path, new ZipFileItem(path, zipFile, name))
    }

    /**
     * 获取zip文件中的文件内容
     * @param path zip中的文件名称
     */
    public InputStream get(String path) throws IOException{
        // Returns null when no entry has exactly this name; the returned stream is left for the
        // caller to close.
        ZipEntry e = _zipFile.getEntry(path)
        if (e != null){
            return _zipFile.getInputStream(e)
            //此次该zip文件mgr对象和zip文件没有被关闭,需要用后手动关闭,方便用户get和save同时操作
        }
        return null
    }

    /**
     * 保存zip文件到目标路径
     */
    public void save(){
        try{
            //如果目标文件不存在,则创建一个
            File outFile = new File(_target)
            // The target and its parent directories are created when missing.
            if (!outFile.exists()){
                if (outFile.getParentFile() != null && !outFile.getParentFile().exists()){
                    outFile.getParentFile().mkdirs()
                }
                outFile.createNewFile()
            }

            //将更新后的数据输出到目标文件
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(_target))

            //写入各个新添加项的内容到目标文件
            for (String path in _addMap.keySet()){

                out.putNextEntry(new ZipEntry(path))

                copy(_addMap.get(path).getInputStream(), out)
                // Each item is closed right after copying so its file or archive handle is
                // released before the next one opens.
                _addMap.get(path).close()
            }

            //写入各个非新添加项且未被删除项的内容到目标文件
            for (Enumeration<?> entries = _zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement()
                //检查是否已被删除,如果已被删除则跳过
                if (_rmSet.contains(entry.getName())){
                    continue
                }
                //检查是否为已被新添加替换的项,如果是则跳过(避免目标zip文件中出现同名持有相同键值的项)
                if (_addMap.containsKey(entry.getName())){
                    continue
                }

                InputStream inStream = _zipFile.getInputStream(entry)
                // The entry is built from the name only, so the output stream works out size and
                // CRC itself while compressing.
                out.putNextEntry(new ZipEntry(entry.getName()))

                copy(inStream, out)
                inStream.close()
            }

            //关闭zip管理对象,关闭源zip文件和目标zip文件输出流
            out.close()
            _zipFile.close()
            //删除不再需要的临时档
            _temp.delete()
        }
        catch(Exception e){
            // The caller learns that nothing was saved.
            throw e
        }
    }

    /**
     * 复制流
     * @param src 源流
     * @param target 目标流
     */
    private void copy(InputStream src, OutputStream target) throws IOException{
        // Copies in 1024-byte chunks until read returns -1 at end of stream; neither stream is
        // closed here, so callers close them.
        byte[] buff = new byte[1024]
        int len = 0
        while((len = src.read(buff)) > 0){
            target.write(buff, 0, len)
        }
    }
}
