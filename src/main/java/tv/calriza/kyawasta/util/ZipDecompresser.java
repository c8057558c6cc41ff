/*
 * Extracts a zip archive into a new folder beside it, named after the archive without its last
 * extension. Before anything is written, each entry's canonical path is checked to stay inside
 * that folder. Directory entries are then created, and file entries are copied through buffered
 * streams. The archive and each entry's streams are closed in finally blocks, so a failure partway
 * through still releases them.
 */
package tv.calriza.kyawasta.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipDecompresser {
	public static void unzip(File zipFile) throws ZipException, IOException{
        String zipFileString = zipFile.getName();
        //拡張子を除いたファイル名を作る。(hoge.zip -> hogeとする)
        int lastDotPos = zipFileString.lastIndexOf(".");
        // lastIndexOf takes the last dot, so "photos.tar.zip" gives the folder "photos.tar"; a
        // name with no dot gives -1, and substring then throws StringIndexOutOfBoundsException.
        String zipFileNameExceptExtension = zipFileString.substring(0, lastDotPos);
        //新しい zip ファイルそのものを謝凍するフォルダを作るので，その名前として使う。
        File newDir = new File(zipFile.getParent(), zipFileNameExceptExtension);
        // 同名のファイル，ディレクトリが存在しないかを調べる。
        if (!newDir.exists()){
            //存在しないので作る
            if (!newDir.mkdir()){
                // An existing file or folder of that name is reused as is; this exception is
                // thrown only when none exists and mkdir fails.
                throw new FileNotFoundException(newDir + "の生成に失敗しました。");
            }
        }
       		
        ZipFile zFile = new ZipFile(zipFile);//エンコードを指定したほうが良いか      
        // Canonical paths resolve "..", "." and symbolic links, so the checks below compare where
        // files would really land.
        String newDirPath = newDir.getCanonicalPath();
        try {
            Enumeration<? extends ZipEntry> emu = zFile.entries();
            while (emu.hasMoreElements()) {
                ZipEntry entry = emu.nextElement();
                File unzipFile = new File(newDir, entry.getName());
                String unzipFilePath = unzipFile.getCanonicalPath();
                // The separator is appended so that a sibling folder sharing the prefix is
                // refused: with the target /a/hoge, entry "../hoge2/f" resolves to /a/hoge2/f,
                // which would otherwise pass startsWith("/a/hoge").
                if (!unzipFilePath.equals(newDirPath)
                        && !unzipFilePath.startsWith(newDirPath + File.separator)){
                    throw new ZipException(entry.getName() + "は展開先フォルダの外を指しています。");
                }
                int len = 0;
                byte[] buf;
                //対象が directory かどうか
                if (entry.isDirectory()){
                    //新しく展開するディレクトリを作る。
                    unzipFile.mkdirs();
                } else {
                    //対象が　directory でない場合は展開先のファイルを作り、書き込む。
                	BufferedInputStream bis = null;
                	BufferedOutputStream bos = null;
                    try{
                        InputStream is = zFile.getInputStream(entry);
                        bis = new BufferedInputStream(is);
                        // File entries can come before, or without, their directory entries, so
                        // missing parent folders are made here.
                        if (!unzipFile.getParentFile().exists()){
                        	unzipFile.getParentFile().mkdirs();                    	
                        }
                        FileOutputStream fos = new FileOutputStream(unzipFile);
                        bos = new BufferedOutputStream(fos);
                        while ((len = bis.available())>0){
                            buf = new byte[len];
                            // A read may give fewer bytes than asked for, and only those are written.
                            len = bis.read(buf);
                            bos.write(buf, 0, len);
                        }
                        // Flushed here, so that a failed write reaches the caller.
                        bos.flush();
                    } catch (FileNotFoundException e){
                    	// Both catches pass the exception on unchanged; the finally below still
                    	// closes the streams first.
                    	throw e;
                    } catch (IOException e){        
                    	throw e;
                    } finally {
                    	//念のため処理が済んだら必ず入出力ストリームを閉じる。
                    	if (bis != null){
                    		// Both closes run whether the copy finished or threw.
                    		try{
                    			bis.close();
                    		}catch (IOException e){}
                        }
                        if (bos != null) {
                            try{
                                bos.close();
                            }catch (IOException e){}            
                        }
                    }
                }
            }
        } finally {
            // Closing the archive in finally releases it even when an entry is refused or a copy
            // fails partway.
            zFile.close();
        }
        
        return;
	}
}
