/*
 * A started service with two modes, chosen by the "LogWriteMode" extra. In one mode it dumps the
 * logcat buffer into a new text file in a Log folder under the app's external files directory. In
 * the other it zips that folder and offers the archive to a mail app through an ACTION_SEND
 * chooser. onCreate sets mLogBasePath, which every path in both modes is built from. Each mode
 * calls stopSelf when its work is queued, and START_NOT_STICKY keeps the system from recreating
 * the service after it is killed.
 */
package com.calreto.hero60global;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendLogMailService extends Service {
	// 로그 저장 파일
	private File mLogFile = null;
	// 로그 디렉토리 경로 
	private String mLogBasePath = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		// 로그 디렉토리 설정
		mLogBasePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName()+"/files";
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			// 로그 생성모드 여부에 따른 처리
			if( intent.getBooleanExtra("LogWriteMode", true) ){
				WriteDumpFile();
			} else {
				SendMail();
			}
		}

		return START_NOT_STICKY;
	}
	
	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(fd, writer, args);
	}

	/*============================= Log 로그덤프 ===============================*/
	private void WriteDumpFile() {

		startFileLogging();
		stopSelf();
	}
	private void createLogFile() {

		// Only the first call on a service instance creates a file; later calls keep the existing
		// mLogFile.
		if (mLogFile == null) {
			String logFilePath = mLogBasePath+"/Log";
			File folder = new File(logFilePath);

			// mkdir returns false when the folder already exists, so isDirectory lets an existing
			// folder through. If both fail, mLogFile stays null and startFileLogging skips logcat.
			if(folder.mkdir() || folder.isDirectory()) {

				// The millisecond suffix keeps each run's dump in its own file.
				mLogFile = new File(logFilePath, "logcatDump_" + System.currentTimeMillis() + ".txt");
				try {
					mLogFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				File checkFile = new File(logFilePath, "SendLogFileReady");
				try {
					if(!checkFile.exists())
						checkFile.createNewFile();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
	}
	private void startFileLogging() {

		try {
			createLogFile();
			// logcat 버퍼를 시간 형식으로 로그 파일에 덤프한다.
			if(mLogFile != null && mLogFile.exists()){
				// -d dumps the current buffer and exits, -v time prefixes each line with a
				// timestamp, and -f writes to the file. exec does not wait, so stopSelf can run
				// before logcat finishes.
				Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time", "-f", mLogFile.getPath() });
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	/*============================= Log 로그덤프 ===============================*/
	
	/*============================== 로그 메일 보내기 ========================*/
	// 메일 전송 시작
	private void SendMail(){
		
		// 폴더 zip 압축.
		RunLogZip();

		// 로그 zip 파일이 있는 지 확인하고 경로를 가져온다.
		String zipPath = "";
		// The first .zip listed is taken. RunLogZip has just deleted older archives, so this is
		// normally the fresh one; if none is found, no attachment is added.
		String logFilePath = mLogBasePath+"/Log";
		File folder = new File(logFilePath);
		if( folder.exists() ){
			if( folder.isDirectory() ){
				File[] fArr = folder.listFiles();
				for ( int i = 0; i < fArr.length; i++ ){
					String fName = fArr[i].getName();
					if ( fName.endsWith(".zip") ){
						zipPath = fArr[i].getPath();
						break;
					}
				}
			}
		}

		// 메일로 보낸다.
		SendIntentMail(zipPath);
		stopSelf();
	}

	// 로그 zip 압축 실행
	private void RunLogZip() {
		// 로그 저장 디렉토리
		String logFilePath = mLogBasePath+"/Log";
		// 로그 zip 저장 파일
		String zipPath = mLogBasePath+"/Log/"+"Log_" + System.currentTimeMillis() + ".zip";
		
		// 기존 zip 지우기
		File folder = new File(logFilePath);
		if( folder.exists() ){
			if( folder.isDirectory() ){
				File[] fArr = folder.listFiles();
				for ( int i = 0; i < fArr.length; i++ ){
					String fName = fArr[i].getName();
					if ( fName.endsWith(".zip") ){
						fArr[i].delete();
					}
				}
			}
		}
		
		try {
			// Failures are only printed, and SendMail still goes on to send the mail.
			zip(logFilePath, zipPath);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	// zip 압축 파일 작성
	private void zip(String sourcePath, String output) throws Exception{

		File fileSource = new File(sourcePath);
		// A missing Log folder fails here before any output file is opened.
		if (!fileSource.isFile() && !fileSource.isDirectory())
			throw new Exception("Not Found Zip File!");

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;
		try {
			fos = new FileOutputStream(output);
			bos = new BufferedOutputStream(fos);
			zos = new ZipOutputStream(bos);
			// Deflate level on the 0–9 scale.
			zos.setLevel(8);

			// Entries are named by file name alone, so files from subfolders land at the archive
			// root.
			zipEntry(fileSource, sourcePath, zos);

			zos.finish();

		} finally {
			if (zos != null)
				zos.close();
			if (bos != null)
				bos.close();
			if (fos != null)
				fos.close();
		}
	}

	// 지정된 context에 따라서 압축 파일을 생성한다.
	private void zipEntry(File fileSource, String sourcePath, ZipOutputStream zos) throws Exception{
		// sub directory의 context 처리
		if(fileSource.isDirectory()){
			// A folder named .metadata, in any letter case, is skipped with everything inside it.
			if (fileSource.getName().equalsIgnoreCase(".metadata")){
				return;
			}
			File[] fileArray = fileSource.listFiles();
			for(int i=0; i< fileArray.length; i++){
				zipEntry(fileArray[i], sourcePath, zos);
			}
		} else {
			BufferedInputStream bis = null;
			try {
				// 경로의 마지막 토큰(파일 이름)을 zip 엔트리 이름으로 사용
				String sFilePath = fileSource.getPath();
				// Keeping only the last "/" token gives the bare file name, e.g.
				// ".../files/Log/logcatDump_5.txt" gives "logcatDump_5.txt".
				StringTokenizer str = new StringTokenizer(sFilePath, "/");
				int nSize = str.countTokens();
				String sZipEntryName = str.toString();
				for(; nSize != 0; --nSize){
					sZipEntryName = str.nextToken();
				}
				if ( sZipEntryName.endsWith(".zip") ){
					return;
				}
				bis = new BufferedInputStream(new FileInputStream(fileSource));
				ZipEntry zentry = new ZipEntry(sZipEntryName);
				zentry.setTime(fileSource.lastModified());
				zos.putNextEntry(zentry);

				byte[] buffer = new byte[2048];
				int cnt = 0;
				// Copies in 2048-byte chunks until read returns -1 at end of file.
				while ((cnt = bis.read(buffer, 0, 2048)) != -1) {
					zos.write(buffer, 0, cnt);
				}
				zos.closeEntry();
			}
			finally {
				if (bis != null){
					bis.close();
				}
			}
		}
	}
	
		// 메일로 보낸다.
		private void SendIntentMail(String zipPath){

			Intent email = new Intent(Intent.ACTION_SEND);
			// A Service context has no task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			email.setType("plain/text");
			email.putExtra(Intent.EXTRA_EMAIL,new String[] {"crashlogs@support.example"});
			email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.logmail_subject));
			email.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.logmail_text));
			
			// 로그 zip 파일 넣어주기
			File tempFile = new File(zipPath);
			// The stream extra is attached only when the zip exists; otherwise the mail carries
			// just the subject and text.
			if( tempFile.exists() ){
				Uri uri = Uri.fromFile(tempFile);
				email.putExtra(Intent.EXTRA_STREAM, uri);
			}
			
			startActivity(email);
		}
	/*============================== 로그 메일 보내기 ========================*/
}
