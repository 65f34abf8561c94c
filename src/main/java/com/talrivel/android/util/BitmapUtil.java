/*
 * Static helpers that decode, scale, compose and save Android bitmaps: sampled file decoding,
 * stretching to fixed sizes, a drawn placeholder book cover, a tall "shared note" image, rounded
 * corners, and loading from assets or HTTP. getShareBitmap is the largest. It first adds up the
 * total height from line counts and font metrics via getH. It then draws the header, note text,
 * excerpt box, book cover with title and authors, and footer, moving a y cursor by the same
 * spacing used in that height sum. It reads the current book from the FBReaderApp singleton and
 * loads its cover through getCoverBitmap.
 */
package com.talrivel.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.evrevex.njsw.R;
import com.evrevex.njsw.util.Constants;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.Author;
import com.talrivel.fbreader.library.Book;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapUtil {

	public static Bitmap getBitmapSample(String path, int imagew, int imageh) {
		Options Bitmap_Option = new Options();

		Bitmap_Option.inPreferredConfig = Config.RGB_565;

		// A zero target in either dimension skips subsampling and decodes at full size.
		if (imagew != 0 && imageh != 0) {
			Bitmap_Option.inJustDecodeBounds = true;

			// With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixels
			// are decoded.
			BitmapFactory.decodeFile(path, Bitmap_Option);
			int l = Bitmap_Option.outHeight / imageh;

			int f = Bitmap_Option.outWidth / imagew;

			// The larger integer ratio wins. A 2000x1500 file with a 400x200 target gives l=7 and
			// f=5, so inSampleSize is 7.
			if (l > 1 || f > 1) {
				if (l > f)
					Bitmap_Option.inSampleSize = l;
				else
					Bitmap_Option.inSampleSize = f;
			}
			Bitmap_Option.inJustDecodeBounds = false;
		}

		Bitmap image = BitmapFactory.decodeFile(path, Bitmap_Option);

		return image;
	}

	public static Bitmap getScaleBitmap(Bitmap oldbitmap, Paint paint, int w,
			int h) {

		// Stretches the whole source to exactly w×h without keeping the aspect ratio. RGB_565
		// drops any alpha.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		Rect rect_books = new Rect(0, 0, oldbitmap.getWidth(),
				oldbitmap.getHeight());
		Rect rect = new Rect(0, 0, w, h);

		canvas.drawBitmap(oldbitmap, rect_books, rect, paint);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bitmap;
	}

	public static Bitmap getDefaultBitmap(Bitmap bbitmap, int bookCoverColor,
			String bookname, String booktype) {

		// The placeholder is always 120x160.
		Bitmap bitmap = Bitmap.createBitmap(120, 160, Config.RGB_565);

		Paint paint = new Paint();
		Paint paint2 = new Paint();
		Paint paint3 = new Paint();

		Canvas canvas = new Canvas(bitmap);
		if (bbitmap != null) {
			canvas.drawBitmap(bbitmap, new Rect(0, 0, bbitmap.getWidth(),
					bbitmap.getHeight()), new Rect(0, 0, 120, 160), paint);
		}

		paint3.setColor(bookCoverColor);
		// Fills the whole cover with the given color, so bbitmap shows only through a translucent
		// bookCoverColor.
		canvas.drawRect(new Rect(0, 0, 120, 160), paint3);

		paint2.setTextAlign(Align.CENTER);
		paint2.setTextSize(18);
		paint2.setColor(Color.rgb(50, 50, 50));

		List<String> names = StringUtil.Separated(bookname, 6, 2);
		// Title lines are centered at x=60 with baselines starting at 40, each 25 px apart.
		int y = 40;
		for (String name : names) {
			canvas.drawText(name, 60, y, paint2);
			y = y + 25;
		}

		paint3.setTextSize(40);
		paint3.setColor(Color.rgb(0xe5, 0xe5, 0xe5));
		// booktype must not be null.
		booktype = booktype.toUpperCase();
		canvas.drawText(booktype, 10, 155, paint3);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bitmap;
	}

	public static void saveImage(Bitmap bitmap, String url,
			String baseUrlFilePath) {
		// The file is named after the MD5 of url, e.g. "<dir>/<md5>.png". baseUrlFilePath must be
		// non-empty because its last character is read.
		String filename = MD5.md5(url);
		String path = baseUrlFilePath;
		if (path.charAt(path.length() - 1) != File.separatorChar) {
			path = path + File.separator;
		}
		File myCaptureFile = new File(path + filename + ".png");
		if (!myCaptureFile.getParentFile().exists()) {
			myCaptureFile.getParentFile().mkdirs();
		}
		try {
			myCaptureFile.createNewFile();
			FileOutputStream out = new FileOutputStream(myCaptureFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static Bitmap getBitmap(InputStream imagefile, int w, int h) {

		Bitmap bitmap = Bitmap.createBitmap(w, h, Config.RGB_565);
		Bitmap bbitmap = BitmapFactory.decodeStream(imagefile);
		// Returns null when the stream does not decode; otherwise the image is stretched to w×h.
		if (bbitmap == null) {
			bitmap = null;
		} else {
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(bbitmap, new Rect(0, 0, bbitmap.getWidth(),
					bbitmap.getHeight()), new Rect(0, 0, w, h), null);
		}

		return bitmap;
	}

	@SuppressLint("SimpleDateFormat")
	public static Bitmap getShareBitmap(Context context, String content,
			String message, String USER_NAME, boolean IS_WEIXIN,
			String ADDRESS, Bitmap bitmap) {

		int imagew = 640;
		int imageh = 0;
		Paint paint = new Paint();

		Typeface face = TtfInfo.getTypeface("Fonts/msyh.ttf");
		if (face != null)
			paint.setTypeface(face);

		// Removing all whitespace keeps line breaks in the text from affecting the split lines
		// below.
		message = message.replaceAll("\\s*", "");
		content = content.replaceAll("\\s*", "");

		int LINE_WORD_NUM = 18;
		int THOUGHT_WORD_NUM = 17;
		List<String> originals = StringUtil.Separated(content, 18,
				LINE_WORD_NUM);

		List<String> CONTENT = StringUtil.Separated(message, THOUGHT_WORD_NUM,
				LINE_WORD_NUM);

		List<String> address = null;
		if (ADDRESS != null) {
			address = StringUtil.Separated(ADDRESS, 16, -1);
		}

		// The non-WeChat layout reserves a 140-px header for the decoration, user name, avatar,
		// time and divider (y 136–140).
		if (!IS_WEIXIN) {
			imageh = imageh + 140;
		}

		imageh = imageh + 20;
		paint.setTextSize(30);
		// content
		imageh = imageh + CONTENT.size() * (getH(paint) + 10) + 10;
		paint.setTextSize(26);
		// original
		imageh = imageh + (originals.size() + 1) * (getH(paint) + 10) + 40;
		// book info
		imageh = imageh + 70 + 100;
		if (!IS_WEIXIN) {
			// 来自
			imageh = imageh + 20 + 20 + 30;
		} else {
			paint.setTextSize(30);
			if (address != null) {
				// In the WeChat layout, address lines are stacked upward from the bottom edge.
				imageh = imageh + (getH(paint) + 10) * address.size() + 20;
			}

		}

		Bitmap bitmap_ = Bitmap.createBitmap(imagew, imageh, Config.RGB_565);

		Canvas canvas = new Canvas(bitmap_);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		canvas.drawRect(new Rect(0, 0, imagew, imageh), paint);

		int h;
		if (!IS_WEIXIN) {
			Bitmap b;
			b = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.share_iamge1);
			b = getScaleBitmap(b, null, 30, 94);
			canvas.drawBitmap(b, 60, 0, paint);

			// 用户名
			paint.setColor(Color.rgb(0, 186, 0xff));
			paint.setTextSize(27);
			if(USER_NAME==null){
				USER_NAME = "";
			}
			FontMetrics fontMetrics = paint.getFontMetrics();

			// Places the baseline so the name sits around y=62, beside the avatar.
			h = getH(paint) / 2 + 62 - (int) (fontMetrics.descent);
			canvas.drawText(StringUtil.Separated(USER_NAME, 4, 1).get(0), 150,
					h, paint);

			System.out.println("avatar is null:" + (bitmap==null));
			
			if (bitmap != null) {
				// Corner radii are a third of the avatar's size over a white background, so a
				// 300x300 avatar gets radius 100 before being scaled to 64x64.
				b = roundConcerImage(bitmap, bitmap.getWidth() / 3,
						bitmap.getHeight() / 3, Color.WHITE);
			} else {
				b = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.share_iamge2);
			}
			// 头像
			b = getScaleBitmap(b, null, 64, 64);
			canvas.drawBitmap(b, 298, 30, paint);

			// 分享了
			paint.setColor(Color.rgb(0x77, 0x77, 0x77));
			canvas.drawText("分享了" + "   " + "笔记", 405, h, paint);

			// 时间
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
			String formatValue = df.format(new Date());
			paint.setTextSize(20);
			paint.setColor(Color.rgb(0x84, 0x84, 0x84));

			canvas.drawText(formatValue, 230, 120, paint);
			paint.setColor(Color.rgb(0xd6, 0xd6, 0xd6));
			canvas.drawRect(new Rect(32, 136, 607, 140), paint);
		}

		// 笔记
		int y = 60;
		paint.setTextSize(30);
		paint.setColor(Color.rgb(0x91, 0x91, 0x91));
		h = getH(paint);
		if (!IS_WEIXIN) {
			// The first note baseline is one line height below the 160-px header, or below 20 px
			// in the WeChat layout.
			h = h + 140 + 20;
		} else {
			h = h + 20;

		}
		for (String string : CONTENT) {
			canvas.drawText(string, y, h, paint);
			h = h + getH(paint) + 10;
		}

		int x;
		// 摘录
		paint.setTextSize(26);
		int hh = getH(paint);

		paint.setColor(Color.rgb(0xc4, 0xef, 0xff));
		// The excerpt box is 515 px wide and starts 20 px above the current cursor.
		canvas.drawRect(new Rect(y, h - 20, y + 515, h
				+ (hh + 10) * originals.size() + 20), paint);
		x = y;
		h = h + getH(paint);
		x = x + 22;

		paint.setColor(Color.rgb(0x00, 0x80, 0xaf));
		paint.setColor(Color.argb(200, 0x91, 0x91, 0x91));
		for (String string : originals) {
			canvas.drawText(string, x, h, paint);
			h = h + getH(paint) + 10;
		}

		// 线
		paint.setColor(Color.rgb(0xe7, 0xe7, 0xe7));
		h = h + 10;
		// A grey 145-px band holds the cover and the book text.
		canvas.drawRect(new Rect(y, h, y + 515, h + 145), paint);

		// 图书信息

		FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
		Book book = fbReader.Model.Book;

		String bookCoverPath = Constants.BOOK_COVER_PATH;
		String bookCoverFile = "";
		String filename = book.File.getShortName();
		// Books under BOOK_HOME_PATH have covers named by the MD5 of their full path; other books
		// use their short file name, each with ".png" added.
		if (book.File.getPath().startsWith(Constants.BOOK_HOME_PATH)) {
			bookCoverFile = filename.substring(0, filename.length() - 5);
			bookCoverFile = MD5.md5(book.File.getPath());
			bookCoverFile = bookCoverFile + ".png";
			bookCoverPath += bookCoverFile;
		} else {
			bookCoverPath += filename + ".png";
		}

		// Null when the cover is missing or outside the cover directory; the cover is then not
		// drawn.
		Bitmap bitmap_b = getCoverBitmap(bookCoverPath);
		if (bitmap_b != null)
			bitmap_b = getScaleBitmap(bitmap_b, paint, 85, 125);
		h = h + 10;
		x = y + 10;
		if (bitmap_b != null)
			canvas.drawBitmap(bitmap_b, x, h, paint);

		String bookName = book.getTitle();

		paint.setColor(Color.rgb(0x47, 0x47, 0x47));
		paint.setTextSize(26);
		// Title and authors start 150 px right of the cover's left edge.
		x = x + 150;
		h = h + getH(paint);
		canvas.drawText(bookName, x, h, paint);

		String bookauthor = "";
		for (Author author : book.authors()) {
			bookauthor = bookauthor + author.DisplayName + ",";
		}
		// Drops the trailing comma; "A,B," becomes "A,B". With no authors the string stays empty.
		if (bookauthor.length() > 1) {
			bookauthor = bookauthor.substring(0, bookauthor.length() - 1);
		}
		paint.setTextSize(20);

		h = h + getH(paint) + 20;

		canvas.drawText(bookauthor, x, h, paint);

		// 最下面
		if (!IS_WEIXIN) {
			paint.setColor(Color.WHITE);
			canvas.drawRect(new Rect(0, imageh - 70, 640, imageh), paint);
		} else {
			if (ADDRESS != null) {
				paint.setTextSize(30);
				paint.setColor(Color.BLUE);
				hh = getH(paint);
				// The first address baseline is chosen so the last line's advance ends exactly at
				// imageh.
				h = imageh - address.size() * (hh + 10);
				for (String string : address) {
					canvas.drawText(string, 60, h, paint);
					h = h + hh + 10;
				}
			}

		}

		return bitmap_;
	}

	private static int getH(Paint paint) {
		FontMetrics fontMetrics = paint.getFontMetrics();
		// Line height from top to descent, truncated to int; callers add 10 px of spacing per
		// line.
		return (int) ((fontMetrics.descent - fontMetrics.top));
	}

	public static byte[] bmpToByteArray(final Bitmap bmp,
			boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycling after compress is possible because the bytes are already in output; the caller
		// must not use bmp afterwards.
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static Bitmap getCoverBitmap(String burl) {

		String url = burl;
		Bitmap bitmap = null;
		String startStr = Constants.BOOK_COVER_PATH;
		// Only paths under BOOK_COVER_PATH are read; any other path returns null.
		if (url.startsWith(startStr)) {
			try {
				String str = StringUtil.findFileBetweenEncode(url);
				// A non-null result from findFileBetweenEncode replaces the path that is opened.
				if (str != null) {
					url = str;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				FileInputStream fis = new FileInputStream(url);
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} finally {
					fis.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return bitmap;
	}

	/*
	 * @param bitmap 原始图片
	 * 
	 * @param x 图片圆角的x坐标弧度
	 * 
	 * @param y 图片圆角的y坐标弧度
	 * 
	 * @param color 背景色
	 * 
	 * @return 最终的圆角图片
	 */

	public static Bitmap roundConcerImage(Bitmap bitmap, float x, float y,
			int color) {
		Bitmap roundCornerImage = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);

		Canvas canvas = new Canvas(roundCornerImage);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectf = new RectF(rect);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawRoundRect(rectf, x, y, paint);

		// SRC_IN keeps the source pixels only where the rounded mask is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rect, paint);

		Bitmap result = Bitmap.createBitmap(roundCornerImage.getWidth(),
				roundCornerImage.getHeight(), Config.ARGB_8888);

		Canvas canvas2 = new Canvas(result);

		Paint paint2 = new Paint();
		// 背景设置在canvas2
		paint2.setColor(color);
		paint2.setAntiAlias(true);
		paint2.setFilterBitmap(true);
		// Compositing onto a solid rectangle makes the cut corners show color instead of
		// transparency.
		canvas2.drawRect(rect, paint2);
		canvas2.drawBitmap(roundCornerImage, 0, 0, paint2);

		return result;
	}

	public static Bitmap getScaleBitmap(Bitmap bm, int newWidth, int newHeight,
			boolean isZoom) {
		Bitmap bitmap;
		if (bm == null) {
			bitmap = null;
		} else {
			int width = bm.getWidth();
			int height = bm.getHeight();
			// Keeps the aspect ratio. An 800x600 image with a 400x400 target scales by min(0.5,
			// 0.667)=0.5 to 400x300. Smaller images come back unchanged unless isZoom is true.
			if (width > newWidth || height > newHeight || isZoom == true) {
				float scale = getScale(width, height, newWidth, newHeight);
				int w = (int) (width * scale);
				int h = (int) (height * scale);
				bitmap = BitmapUtil.getScaleBitmap(bm, null, w, h);
			} else {
				bitmap = bm;
			}
		}
		return bitmap;
	}

	public static float getScale(int width, int height, int newWidth,
			int newHeight) {
		float scale = 1.0f;
		// A non-positive target leaves the scale at 1.0.
		if (newWidth > 0 && newHeight > 0) {
			float scaleWidth = (float) newWidth / width;
			float scaleHeight = (float) newHeight / height;
			scale = Math.min(scaleHeight, scaleWidth);
		}
		return scale;
	}

	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		try {
			// Returns null when the asset cannot be opened.
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;

	}

	public static Bitmap getBitmap(String imageUrl) {
		HttpGet httpRequest = new HttpGet(imageUrl);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// Only status 200 is decoded. The finally block shuts down the connection manager on
			// every path, including the early return.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

}
