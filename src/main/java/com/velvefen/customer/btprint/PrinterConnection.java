/*
 * Bluetooth serial (SPP) link to a receipt printer, plus a converter that turns a small tag markup
 * into ESC/POS-style command bytes. connect opens an RFCOMM socket to an address and keeps the
 * socket and streams in static fields, so every instance shares one link. printHtml walks the
 * markup tag by tag, emitting commands for tags and GBK-encoded text between them, and wraps long
 * table cells across lines. It then hands the buffer to write, which reports 200 or 300 with the
 * job number to the internal handler.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PrinterConnection {
	
	/**
	 * Standard Serial Port Profile UUID used for the RFCOMM socket.
	 */
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Static, so every PrinterConnection instance shares one socket and its streams; close on any
	 * instance ends the link for all.
	 */
	private static BluetoothSocket socket;
	private static DataInputStream inputStream;
	private static DataOutputStream outputStream;
	private Map<String, Integer> tagCodes = new HashMap<String, Integer>();
	
	public PrinterConnection(){
		initTagCodes();
	}
	
	/**
	 * Closes any previous link first and cancels discovery before connecting, since an active scan
	 * slows the connection. Returns false with no adapter, when the socket cannot be created, or
	 * when connect fails, in which case the partial link is closed.
	 */
	public synchronized boolean connect(String address){
		
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter == null){
			return false;
		}
		
		BluetoothDevice device = btAdapter.getRemoteDevice(address);
		// 先关闭之前的连接
		this.close();
		
		try {
			socket = device.createRfcommSocketToServiceRecord(sppUuid);
		} catch (IOException ex) {
			return false;
		}
		btAdapter.cancelDiscovery();

		boolean ret = false;

		try {
			socket.connect();
			outputStream = new DataOutputStream(socket.getOutputStream());
			inputStream = new DataInputStream(socket.getInputStream());
			ret = true;
		} catch (Exception ex) {
			this.close();
		}
		
		return ret;
	}

	public void close() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * After the flush, reports 200 with the job number; with no open stream, reports 300; an
	 * IOException closes the link and sends no report.
	 */
	public void write(byte[] data, int no) {
		if (outputStream != null) {
			try {
				Log.d("data", data.toString());
				outputStream.write(data, 0, data.length);
				outputStream.flush();
				Message msg = new Message();
				msg.what = 200;
				msg.arg1 = no;
				handler.sendMessage(msg);
			} catch (IOException ex) {
				this.close();
			}
		}
		else{
			Message msg = new Message();
			msg.what = 300;
			msg.arg1 = no;
			handler.sendMessage(msg);
		}
	}

	/**
	 * html格式的Text
	 * */
	public void printHtml(String html, int no) {
		// Bytes are stored with no bounds check, so the buffer holds the text, 128 spare bytes and
		// 32 bytes for each tag, the most that any tag adds (<dividing/>).
		int tagCount = html.split("<", -1).length - 1;
		// Example: "<bold>AB</bold>" is 15 bytes with 2 tags, giving 15 + 128 + 64 = 207 bytes.
		byte data[] = new byte[html.getBytes().length + 128 + 32 * tagCount];
		int j = 0;
		int index = html.indexOf('<');
		// Input with no tag at all prints nothing and sends no result message.
		if (index == -1) {
			return;
		}
		// 初始化
		data[j++] = 27;// ESC
		data[j++] = 64;// @
		// 启用汉字打印
		data[j++] = 0x1C;// FS
		data[j++] = 0x26;// &
		try {
			// 合并行是否进行中
			int mergingRow = 0;
			// 拼接后的字符串
			String joinStr = null;
			// 字符串需要占用的行数
			int border = 0;
			// joinStr字符串切分后的长度
			int joinStrSplitLength = 0;
			// 右对齐是否进行中
			int rightAlignFlag = 0;
			// 当前行已占用的列数
			int lastTdCols = 0;
			// 本次td对应的占列数
			int thisTdCols = 0;
			// Each pass reads one tag, emits its commands, then emits the text up to the next '<';
			// text after the last tag is never emitted.
			do {
				int end = html.indexOf('>', index + 1);
				if (end == -1) {
					break;
				}
				String tag = html.substring(index + 1, end).trim();
				int tagCode = 100;
				// Cell tags match by prefix and carry a width: "td40" gives 40, while "td" or
				// "tdx" fail to parse and give 50; the tag code stays 100, so the switch emits
				// nothing for them.
				if (tag.length() > 1 && tag.substring(0, 2).equals("td")) {
					try {
						thisTdCols = Integer.parseInt(tag.substring(2));
					} catch (Exception e) {
						thisTdCols = 50;
					}
					// The first cell after <tr> records its width as the offset for the next cell
					// and prints at the left; each later cell is positioned absolutely.
					if (mergingRow == 0) {
						rightAlignFlag = 1;
					} else {
						lastTdCols = thisTdCols;
					}
				} else {
					if (tag.length() > 0) {
						try {
							// An unknown tag returns null, whose unboxing throws; the catch maps
							// it to 100, so unknown tags are ignored.
							tagCode = tagCodes.get(tag);
						} catch (Exception e) {
							tagCode = 100;
						}
					}
				}

				switch (tagCode) {
				// GS ! sets character size: 1 double height, 0x10 double width, 0x11 both; every
				// closing size tag resets to normal, so nested sizes do not restore the outer one.
				case 1:// <dh>
					data[j++] = 0x1D;
					data[j++] = 0x21;
					data[j++] = 1;
					break;
				case 2:// <dw>
					data[j++] = 0x1D;
					data[j++] = 0x21;
					data[j++] = 0x10;
					break;
				case 3:// <dwh>
					data[j++] = 0x1D;
					data[j++] = 0x21;
					data[j++] = 0x11;
					break;
				case 4:// <dividing/>
					byte[] dividing = "--------------------------------".getBytes("GBK");
					for (int a = 0; a < dividing.length; a++) {
						data[j++] = dividing[a];
					}
					break;
				// ESC a sets alignment: 0 left, 1 centre, 2 right; the closing tags emit nothing,
				// so alignment lasts until the next alignment command.
				case 5:// <left>
					data[j++] = 27;
					data[j++] = 97;
					data[j++] = 0;
					break;
				case 6:// <right>
					data[j++] = 27;
					data[j++] = 97;
					data[j++] = 2;
					break;
				case 7:// <middle>
					data[j++] = 27;
					data[j++] = 97;
					data[j++] = 1;
					break;
				case 8:// <bold>
					data[j++] = 27;
					data[j++] = 0x45;
					data[j++] = 1;
					break;
				case 9:// <br/>
					data[j++] = 13;
					data[j++] = 10;
					break;
				// Centres and prints ten asterisks; </joint> prints ten more, ends the line and
				// returns to left alignment.
				case 10:// <joint>
					data[j++] = 27;
					data[j++] = 97;
					data[j++] = 1;
					byte[] joint = "**********".getBytes("GBK");
					for (byte bytedata : joint) {
						data[j++] = bytedata;
					}
					break;
				case 11:// </dh>
				case 12:// </dw>
				case 13:// </dwh>
					data[j++] = 0x1D;
					data[j++] = 0x21;
					data[j++] = 0;
					break;
				case 14:// </left>
				case 15:// </right>
				case 16:// </middle>
					break;
				case 17:// </bold>
					data[j++] = 27;
					data[j++] = 0x45;
					data[j++] = 0;
					break;
				// Starts the row at the left and arms wrapping for the row's first cell text.
				case 18:// <tr>
					data[j++] = 27;
					data[j++] = 97;
					data[j++] = 0;
					mergingRow = 1;
					break;
				case 19:// </tr>
					// 数据写入缓冲区
					data[j++] = 13;
					data[j++] = 10;
					// 如果还有剩余的行要打印
					while (border > 0) {
						byte[] lineBytes = joinStr.getBytes("GBK");
						if (border > 1) {
							lineBytes = joinStr.substring(0, joinStrSplitLength)
									.getBytes("GBK");
							joinStr = joinStr.substring(joinStrSplitLength);
						}
						for (int i = 0; i < lineBytes.length; i++) {
							data[j++] = lineBytes[i];
						}
						// 数据写入缓冲区
						data[j++] = 13;
						data[j++] = 10;
						border--;
					}
					// 合并行都已经打印
					joinStr = null;
					joinStrSplitLength = 0;
					border = 0;
					lastTdCols = 0;
					break;
				case 21:// </td>
					break;
				case 22:// </joint>
					byte[] jointEnd = "**********".getBytes("GBK");
					for (byte bytedata : jointEnd) {
						data[j++] = bytedata;
					}
					// 数据写入缓冲区
					data[j++] = 13;
					data[j++] = 10;
					data[j++] = 27;
					data[j++] = 0x61;
					data[j++] = 0;
					break;
				default:
					break;
				}
				// 获取当前位置到下个标签之间的数据
				int other = html.indexOf('<', end + 1);
				if (other == -1) {
					break;
				}
				// 获取数据
				String text = html.substring(end + 1, other).trim();
				if (text.length() != 0) {
					byte[] textBytes = text.getBytes("GBK");
					// ESC $ takes an absolute horizontal position, low byte then high byte; the
					// formula halves the cell's free width and adds the width of earlier cells.
					// Example: thisTdCols 50, lastTdCols 50, text "12.5" gives (192/12 - 4)*12/2 +
					// 8*24 = 264, sent as 8 and 1.
					if (rightAlignFlag == 1) {
						data[j++] = 27;
						data[j++] = 0x24;
						int num;
						if (isNumeric(text)) {
							num = ((int) (thisTdCols * 3.84) / 12 - text.length()) * 12
									/ 2 + (int) (lastTdCols * 3.84 / 24.0)
									* 24;
						} else {
							num = ((int) (thisTdCols * 3.84) / 24 - text.length()) * 24
									/ 2
									+ (int) (lastTdCols * 3.84 / 24.0) * 24;
						}
						lastTdCols += thisTdCols;
						data[j++] = (byte) (num % 256 & 0xFF);
						data[j++] = (byte) (num / 256 & 0xFF);
						rightAlignFlag = 0;
					}
					// 如果合并行开启
					if (mergingRow == 1) {
						// 数据的字符长度
						int size = text.length();
						// 字符总数
						int allSize = size;
						// 每行打印字符数
						int oneLineSize = Math.max(1, (int) (thisTdCols * 3.84 / 24.0));
						// Wraps by character count, not GBK bytes. Example: thisTdCols 25 gives 4
						// characters per line; 10 characters need 3 lines, so 1 line prints now,
						// the middle line prints with the rest of the row, and 1 line waits in
						// joinStr until </tr>.
						joinStrSplitLength=oneLineSize;
						// 打印占用行数
						int line = (allSize + oneLineSize - 1)
								/ oneLineSize;
						// 如果超过一行，就要进行切分
						if (line > 1) {
							// 字符串只打印第一行
							textBytes = text.substring(0, oneLineSize)
									.getBytes("GBK");
							// 算出有几行是打印出来的
							int printLine = (line - 1) / 2;
							// 算出有几行是保存到缓存
							int saveLine = line - (printLine + 1);
							while (printLine > 0) {
								// 字节数组写入缓冲区
								for (int i = 0; i < textBytes.length; i++) {
									data[j++] = textBytes[i];
								}
								// 换行
								data[j++] = 13;
								data[j++] = 10;
								printLine--;

								text = text
										.substring(oneLineSize);
								textBytes = text.substring(0, oneLineSize)
										.getBytes("GBK");
							}
							// 根据计算出的临时缓存行数，把字符串缓存
							border = saveLine;
							joinStr = text.substring(oneLineSize);
						} else {
							border = 0;
						}
						// Only the first cell with text in a row can wrap; later cells take the
						// positioning path.
						mergingRow = 0;
					}
					// 字节数组写入缓冲区
					for (int i = 0; i < textBytes.length; i++) {
						data[j++] = textBytes[i];
					}
				}
				index = other;
			} while (index != -1);
			// 末尾换行
			data[j++] = 13;
			data[j++] = 10;
			data[j++] = 13;
			data[j++] = 10;
			data[j++] = 13;
			data[j++] = 10;
			// 打印数据
			write(java.util.Arrays.copyOf(data, j), no);
		} catch (Exception e) {
		}
	}

	/**
	 * 判断字符串是否为数字
	 * */
	private boolean isNumeric(String str){ 
		// Digits, '-' and '.' in any mix count as numeric, e.g. "-1.2" and "1..2"; an empty string
		// does not.
		int len = str.length();
	    if(str==null||len==0)
	    {
	    	return false;
	    }
		for (int i = 0; i < len; i++){ 
			char c = str.charAt(i);
			if((c > '9' || c < '0') && c != '-' && c != '.'){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 初始化标签表
	 * */
	private void initTagCodes() {
		// Keys are the trimmed text between '<' and '>', so "<br/>" matches but "<br />" does not;
		// cell tags starting with "td" are handled by prefix before this table is consulted.
		tagCodes.put("dh", 1);
		tagCodes.put("dw", 2);
		tagCodes.put("dwh", 3);
		tagCodes.put("dividing/", 4);
		tagCodes.put("left", 5);
		tagCodes.put("right", 6);
		tagCodes.put("middle", 7);
		tagCodes.put("bold", 8);
		tagCodes.put("br/", 9);
		tagCodes.put("joint", 10);
		tagCodes.put("/dh", 11);
		tagCodes.put("/dw", 12);
		tagCodes.put("/dwh", 13);
		tagCodes.put("/left", 14);
		tagCodes.put("/right", 15);
		tagCodes.put("/middle", 16);
		tagCodes.put("/bold", 17);
		tagCodes.put("tr", 18);
		tagCodes.put("/tr", 19);
		tagCodes.put("td", 20);
		tagCodes.put("/td", 21);
		tagCodes.put("/joint", 22);
	}
	
	// 200: 已写入打印机, 300: 未连接
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
}
