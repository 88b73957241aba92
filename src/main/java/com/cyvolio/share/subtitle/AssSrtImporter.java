/*
 * Imports a subtitle file into a per-file SQLite database named by the path plus ".db".
 * importSubtitle reads lines until one looks like an ASS Dialogue line or an SRT timing line. It
 * then closes its reader and hands the path to importAss or importSrt, which reopen the file in
 * the same encoding. importAss walks the bracketed sections and turns each Dialogue line under
 * [Events] into a Caption, using that section's Format columns. importSrt reads index, timing and
 * text blocks. On success, both insert captions as rows and then set status 2 on the database.
 */
package com.cyvolio.share.subtitle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssSrtImporter implements SubtitleImporter{
	//解析ASS字幕行的内容
	private Caption parseCaption(String[] line, String[] dialogueFormat, float stylePlayResY){
		// Builds one Caption from the comma-split fields of a Dialogue line. The Format columns
		// decide which field holds the start and end times.
		Caption subtitle = new Caption();
		// Index 9 is taken as the text; the caller splits into at most ten pieces, so commas
		// inside the text stay in this element.
		String content = line[9];
		
		// The match is non-greedy, so "{\b1}Hi{\b0}" becomes "Hi" instead of everything between
		// the first "{" and the last "}" being dropped.
		content = content.replaceAll("\\{.*?\\}", "");//先清除特殊字符内容   例如{\\bord2\\shad1}
		content = content.replace("\n", "<br />"); // 转换换行符
		content = content.replace("\\N", "<br />"); // ass里的换行为 "\N", ss的为"\n"......

		//根据表头来生成字幕信息
		for (int i = 0; i < dialogueFormat.length; i++) {
			Log.d("tag", "dialogueFormat="+dialogueFormat[i].trim());
			if(dialogueFormat[i].trim().equalsIgnoreCase("Style"))
				;
			else if(dialogueFormat[i].trim().equalsIgnoreCase("Start")){
				Log.d("load", "start line[i]="+line[i]);
				// Field i of the line pairs with column i of Format. With Format "Layer, Start,
				// End" and fields "0,0:00:08.20,0:00:10.60", start comes from the field at index
				// 1.
				subtitle.start = new SubtitleTime("h:mm:ss.ms", line[i].trim());
			}else if(dialogueFormat[i].trim().equalsIgnoreCase("End")){
				Log.d("load", "end line[i]="+line[i]);
				subtitle.end = new SubtitleTime("h:mm:ss.ms", line[i].trim());
			}
		}
		
		//按比例调整显示时间戳
		if(stylePlayResY!=100){
			// The compound assignment truncates back to the field's type: with stylePlayResY 150,
			// a start of 8200 becomes 8200 / 1.5 = 5466.67, stored as 5466.
			subtitle.start.milliseconds/=(stylePlayResY/100);
			subtitle.end.milliseconds/=(stylePlayResY/100);		
		}
			
		subtitle.content = content;
		return subtitle;
	}
	
	/**
	* 导入ASS/SRT字幕
	*/
	@Override
	public boolean importSubtitle(String subtitlePath, String encoding, Context c) {
		// Stays false when no line matches either pattern, and is then returned unchanged.
		boolean stylePlayResYExist=false;
		InputStream input = null;

		try {
			input = new FileInputStream(new File(subtitlePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(input, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		// The ASS pattern expects a one-digit hour and two digits after the seconds separator; the SRT
		// pattern takes a one- or two-digit hour and two or three.
		Pattern assDialoguePattern = Pattern.compile("Dialogue:[\\s]*[\\d]+,(\\d:\\d{2}:\\d{2}.\\d{2},\\d:\\d{2}:\\d{2}.\\d{2})");
		// In both patterns the unescaped dot before the fraction matches any character, so SRT's
		// comma in "00:00:08,200" matches as well as ASS's dot.
		Pattern srtSubTitlePattern = Pattern.compile("\\d{1,2}:\\d{2}:\\d{2}.\\d{2,3}[\\s]*-->[\\s]*\\d{1,2}:\\d{2}:\\d{2}.\\d{2,3}");
		BufferedReader bufferedReader = new BufferedReader(reader);

		String line = readTrimmedLine(bufferedReader);
		while (null != line) {
			Matcher matcher = assDialoguePattern.matcher(line);
			if (matcher.find()) {
				try {
					// The sniffing streams are closed before the chosen importer reopens the file
					// by path.
					input.close();
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				stylePlayResYExist=importAss(subtitlePath, encoding, c);
				break;
			}else {
				matcher = srtSubTitlePattern.matcher(line);
				if(matcher.find()){
					try {
						input.close();
						reader.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					stylePlayResYExist=importSrt(subtitlePath, encoding, c);
					break;
				}else {
					line = readTrimmedLine(bufferedReader);
				}
			}
		}
		// Also reached when no line matched, which closes the reader opened above.
		try {
			reader.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return stylePlayResYExist;
	}
	
	/**
	* 导入ASS字幕文件
	*/
	public boolean importAss(String subtitlePath,String encoding,Context c) {
		// Returns false only when the file cannot be opened or the encoding is unsupported;
		// otherwise it returns true after reaching end of input.
		File file = new File(subtitlePath);
		InputStream input = null;
		try {
			input = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		SubtitleDatabase mSubTilteDatabaseHelper = SubtitleDatabase.open(c, subtitlePath+".db");
		int lineNumber = 0;
		Caption subtitle = new Caption();

		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(input, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		BufferedReader bufferedReader = new BufferedReader(reader);

		boolean versionTwoPlusExisted=false;
		try {
			String line = readTrimmedLine(bufferedReader);
			lineNumber++;
			while (line != null) {
				if (line.startsWith("[")) {//定位段落
					if (line.equalsIgnoreCase("[Script info]")) {//关于ASS的一些描述性信息
						lineNumber += 1;
						line = readTrimmedLine(bufferedReader);
						// Skips to the next section header; continue then re-enters the loop
						// holding that header line.
						while (!line.startsWith("[")) {
							lineNumber += 1;
							line = readTrimmedLine(bufferedReader);
						}
						continue;
					} else if((line.equalsIgnoreCase("[v4 Styles]"))||(line.equalsIgnoreCase("[v4 Styles+]"))||(line.equalsIgnoreCase("[v4+ Styles]"))){ //风格描述
						//版本号包含"+"号时记录下来
						if((line.contains("+"))&&(!versionTwoPlusExisted))
							versionTwoPlusExisted=true;
						lineNumber += 1;
						line = readTrimmedLine(bufferedReader);
						while(!line.startsWith("Format:")) {
							lineNumber ++;
							line = readTrimmedLine(bufferedReader);
						}
						// "Format: Name, Fontname" gives "Name, Fontname", then the fields "
						// Fontname" and so on with leading spaces; parseCaption trims them when
						// comparing.
						String[] styleFormat = line.split(":")[1].trim().split(",");
						lineNumber += 1;
						line = readTrimmedLine(bufferedReader);
						while (!line.startsWith("[")) {
							if(line.startsWith("Style:")){
								
							}								
							lineNumber += 1;
							line = readTrimmedLine(bufferedReader);
						}
						continue;
					} else if (line.trim().equalsIgnoreCase("[Events]")) { //字幕的内容描述
						lineNumber += 1;
						line = readTrimmedLine(bufferedReader);
						while(!line.startsWith("Format:")) {
							lineNumber ++;
							line = readTrimmedLine(bufferedReader);
						}
						String[] dialogueFormat = line.split(":")[1].trim().split(",");//解析出formate格式  如: Format: Marked, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
						lineNumber += 1;
						line = readTrimmedLine(bufferedReader);
						while (!line.startsWith("[")) {
							if (line.startsWith("Dialogue:")) {//Dialogue:0,0:00:08.2,0:00:10.6,Default,,0,0,0,,知道一切的代价吗
								// The limit of 2 splits only at the first colon, so the colons
								// inside the times survive.
								subtitle = parseCaption(line.split(":",2)[1].trim().split(",",10), dialogueFormat, 100);//解析字幕内信息  如：,0:00:08.2,0:00:10.6,Default,,0,0,0,,知道一切的代价吗
								int start = subtitle.start.milliseconds;
								Log.d("tag", "caption="+subtitle.toString());
								mSubTilteDatabaseHelper.insertCaption(subtitle.toContentValues());							
							}
							lineNumber += 1;
							line = readTrimmedLine(bufferedReader);
						}
						continue;
					}
					else if((line.trim().equalsIgnoreCase("[Fonts]"))||(line.trim().equalsIgnoreCase("[Graphics]"))) {
						// Only one line is read here; the rest of the section falls through to the
						// general read at the bottom of the loop until the next header.
						line = readTrimmedLine(bufferedReader);
						continue;
					}
				}
				// Lines outside the known sections, and unknown headers, are passed over one at a
				// time.
				line = readTrimmedLine(bufferedReader);
				lineNumber += 1;
			}
		} catch (NullPointerException e) {
			// 文件读完时line为null，解析到此结束
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mSubTilteDatabaseHelper.setStatus(2);
		return true;
	}
	
	/**
	 * Returns null both at end of input and on an IOException; importAss treats either as the end
	 * of the file.
	 */
	private String readTrimmedLine(BufferedReader bufferedReader) {
		String ret=null;
		try {
			ret = bufferedReader.readLine();
			if(ret!=null){
				ret = ret.trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Reads SRT blocks of index, timing line and text lines ended by a blank line, inserting one
	 * caption row per block. It returns false if any step throws.
	 */
	public boolean importSrt(String subtitlePath, String encoding, Context c) {
		InputStream inputStream = null;
		
		File file = new File(subtitlePath);
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		
		Caption caption = new Caption();
		SubtitleDatabase mSubTilteDatabaseHelper = SubtitleDatabase.open(c, subtitlePath+".db");
		SQLiteDatabase database = mSubTilteDatabaseHelper.getDatabase();
		
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(inputStream, encoding);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		BufferedReader bufferedReader = new BufferedReader(reader);
		String line;
		try {
			// On an empty file readLine returns null, trim throws, and the catch below returns
			// false.
			line = bufferedReader.readLine().trim();
			while (line != null) {//循环读取数据
				// Blank lines between blocks are skipped; a non-blank line is taken as the block
				// index and not parsed.
				if (line.trim().length() > 0) {//字幕序号行
					
					// The timing line and the first text line must follow the index directly.
					String timeLine = bufferedReader.readLine().trim();
					String textLine = bufferedReader.readLine().trim();
					
					// The times on either side of "-->", e.g. "00:00:08,200 --> 00:00:10,600"
					// gives "00:00:08,200" and "00:00:10,600".
					String start = timeLine.substring(0, timeLine.indexOf("-->"));
					String end = timeLine.substring(timeLine.indexOf("-->") + 3);
					
					caption.start = new SubtitleTime("h:mm:ss.ms", start);
					caption.end = new SubtitleTime("h:mm:ss.ms", end);
					
					String content = "";//设置字幕内容
					// Text lines "Hello", "World" and then "" give "Hello<br />World<br />".
					while (textLine.length() > 0) {
						content += (textLine + "<br />");
						textLine = bufferedReader.readLine();
						if (textLine == null)
							break;
						textLine = textLine.trim();
					}
					
					content = content.replace("\\N", "<br />"); // ass里的换行为 "\N", ss的为"\n"
					caption.content = content;
					// Rows go straight into the caption table through the raw database, unlike
					// importAss.
					database.insert("caption", null, caption.toContentValues());
					
					while (textLine != null && textLine.length() > 0) {//字幕内容结束，跳出字幕段落
						textLine = bufferedReader.readLine().trim();//读取空行
					}
					caption = new Caption();
				}
				line = bufferedReader.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
			database.close();
			return false;
		}finally{
			try { 
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		database.close();
		mSubTilteDatabaseHelper.setStatus(2);
		Log.d("mSubTilteDatabaseHelper", "mSubTilteDatabaseHelper="+mSubTilteDatabaseHelper.getDatabaseInfo());
		return true;
	}
}
