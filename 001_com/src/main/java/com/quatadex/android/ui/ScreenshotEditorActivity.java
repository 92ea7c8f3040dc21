/*
 * Lets the user annotate a captured screenshot and send it as a feedback report, or only view it
 * when opened with edit set to false. startActivity packs the paths, the edit flag and the message
 * type into the Intent, and onCreate reads them back. onCreate then builds either a plain image
 * view or a FeedbackOverlayLayout whose save and delete buttons call back here. Saving checks the
 * typed fields, writes the overlay to a PNG beside the screenshot and records it in the shared
 * Report singleton. It then turns that Report into an IssueMessage for the active session and
 * clears it; quitting clears the Report and deletes both image files.
 */
package com.quatadex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.dialog.DeleteScreenshotDialog;
import com.quatadex.android.instrumentations.ScreenshotDoneCallback;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.messages.IssueMessage;
import com.quatadex.android.messages.Report;
import com.quatadex.android.ui.overlay.FeedbackOverlayLayout;
import com.quatadex.android.ui.overlay.OverlayLayout;
import com.quatadex.android.ui.util.ScreenshotImageView;
import com.quatadex.android.ui.util.SmallBitmapCache;
import com.quatadex.android.util.Files;
import com.quatadex.android.util.Protocol;
import com.quatadex.android.util.ShakeDetector;
import com.quatadex.android.util.StringUtil;
import com.quatadex.android.util.TUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 编辑报告界面，用于编辑标注，和上传报告，该类是对于Activity的继承
 */
public class ScreenshotEditorActivity extends Activity implements android.view.View.OnClickListener,
		ScreenshotDoneCallback {

	// Intent参数的key
	public static final String SCREENSHOT = "screenshot";
	public static final String OVERLAY = "overlay";
	public static final String EDIT = "edit";

	// 针对该Activity实现的view类
	OverlayLayout overlayLayout;

	// 截屏和覆盖图图片的文件地址
	String screenshotPath;
	/**
	 * saveOverlay replaces this with the path of the newly written PNG, so later cleanup targets
	 * that file rather than the one passed in.
	 */
	String overlayPath;

	//该报告依托的对象类型
	private Protocol.MC.MessageType msgType;
	
	// 主线程的Handler
	public Handler uiHandler;

	/**
	 * The type is sent as its toString text, and onCreate turns it back with valueOf, which
	 * accepts only a constant's name.
	 */
	public static void startActivity(Context c, String screenshotPath, String overlayPath, boolean edit,
			Protocol.MC.MessageType type) {

		Intent intent = new Intent(c, ActivityWrapper.getScreenshotEditorActivityClass(c));
		intent.putExtra(SCREENSHOT, screenshotPath);
		intent.putExtra(OVERLAY, overlayPath);
		intent.putExtra(EDIT, edit);
		intent.putExtra("msgtype", type.toString());
		// 在新的Task中启动，并且不使用切换动画
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);

		// A missing manifest entry is logged and shown as a long toast, and the exception does not
		// reach the caller.
		try {
			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			String msg = String
					.format("Activity %s not found in AndroidManifest.xml - did you forget to add it?",
							ScreenshotEditorActivity.class.getSimpleName());
			LibLog.d("QuataDex", msg);
			Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 针对Activity的注册监听
		Report.getInstance().register(this);
		// 设置Activity全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 获取当前activity的编辑工程参数
		screenshotPath = getIntent().getStringExtra(SCREENSHOT);
        overlayPath = getIntent().getStringExtra(OVERLAY);
        // valueOf throws if the extra is missing or is not a constant name, so every launch must
        // set msgtype.
        msgType = Protocol.MC.MessageType.valueOf(getIntent().getStringExtra("msgtype"));
        
		// 如果是浏览的状态
		if (this.getIntent().getBooleanExtra(EDIT, true) == false) {
			// View-only mode: a missing edit extra counts as true, so only an explicit false
			// reaches here. overlayLayout stays null, so saving, deleting, refresh and the success
			// popup belong to edit mode only.
			ScreenshotImageView v = new ScreenshotImageView(this);
			v.loadBitmap(screenshotPath);
			setContentView(v);
		} else {
			// 如果是编辑的状态
			overlayLayout = new FeedbackOverlayLayout(this);

			setContentView(overlayLayout.getContentView());
			// 设置编辑界面中保存按钮和删除按钮的点击事件监听
			overlayLayout.saveOverlay.setOnClickListener(this);
			overlayLayout.deleteButton.setOnClickListener(this);
			// The screenshot may be written before this registers for the broadcast; refresh
			// loads it again once it is written after.
			overlayLayout.setBitmaps(overlayPath, screenshotPath);
		}

		// 获取主线程的handler
		uiHandler = new Handler(Looper.getMainLooper());

		// 显示提示框
		showHintWindow();

	}

	/**
	 * Back does not close the screen directly; it asks for confirmation and, on OK, discards the
	 * whole report.
	 */
	@Override
	public void onBackPressed() {
		showQuitDialog();
	}

	/**
	 * 将标注的bitmap持久化存储为临时文件，并且将文件路径的信息记录到Report的reportItems中
	 */
	public void saveOverlay() {

		Bitmap overlayBitmap = overlayLayout.getOverlayBitmap();
		// The overlay goes into the screenshot's own directory under a random name built from the
		// native_screen_overlay_ prefix and the .png suffix.
		File targetFile = new File(new File(screenshotPath).getParent(), Files.getRandomName("native_screen_overlay_",
				".png"));
		String targetPath = targetFile.getAbsolutePath();
		saveBitmap(overlayBitmap, targetFile);
		//将覆盖图文件和原文件保存到report的reportItem中
		this.overlayPath = targetPath;
		Report.ReportItem item = new Report.ReportItem();
		item.screenshotPath = screenshotPath;
		item.overlayPath = overlayPath;
		int i = Report.getInstance().reportItems.indexOf(item);
		Report.getInstance().reportItems.remove(item);
		item.overlayPath = targetPath;
		// With no match, indexOf gives -1 and the item goes to the front. With a match, remove
		// takes out that same first equal entry and the new item goes back at its index; for
		// example, a match at 2 in a list of 3 is replaced in place at 2.
		if (i == -1)
			i = 0;
		Report.getInstance().reportItems.add(i, item);
	}

	/**
	 * Encodes the bitmap as PNG, where the quality value 100 has no effect because PNG is
	 * lossless. The stream is flushed and closed in finally, and an open or close failure gives
	 * the caller neither an exception nor a result.
	 */
	private void saveBitmap(Bitmap bitmap, File toFile) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(toFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (FileNotFoundException e) {
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * 按钮的点击事件处理
	 */
	public void onClick(View v) {
		// Delete asks for confirmation before anything is removed, while save runs the checks and
		// sends the report.
		if (overlayLayout.deleteButton == v) {
			showQuitDialog();
		} else if (overlayLayout.saveOverlay == v) {
			sendReport();
		}
	}

	/**
	 * 删除当前报告，在用户选择放弃报告时调用
	 */
	void deleteScreenshot() {
		// 清除当前报告中使用的图片内存缓存
		SmallBitmapCache.getInstance(10).evictAll();
		// 初始化当前报告的信息
		Report.getInstance().clear();
		// Deletes the screenshot and whatever overlayPath names at this point: either the overlay
		// passed in, or the PNG from the last saveOverlay.
		cleanFile(screenshotPath);
		cleanFile(overlayPath);
		finish();
	}

	private void cleanFile(String path) {
		// Null or empty paths and files that no longer exist are skipped, and the result of delete
		// is not checked.
		if (TextUtils.isEmpty(path))
			return;
		File file = new File(path);
		if (file.exists())
			file.delete();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Shake detection is off while this screen is up and is turned back on in onDestroy.
		ShakeDetector.getInstance(getApplicationContext()).disable();
	}

	/**
	 * ScreenshotEditorActivity销毁时的调用，用于移除Report的listener以及重新启用shake
	 * 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate.
		Report.getInstance().unregister(this);
		ShakeDetector.getInstance(getApplicationContext()).enable();
	}

	/**
	 * 创建删除截屏的确认对话框
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Each call builds a fresh DeleteScreenshotDialog whose positive button discards the whole
		// report; id and args are not used.
		final DeleteScreenshotDialog dialog = new DeleteScreenshotDialog(this);
		dialog.setPositiveButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteScreenshot();
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * 将报告封装成消息，并放入当前会话
	 */
	protected void sendReport() {
		// 上传前检查，标题和说明都不能为空，这里只是做本地的两个参数的最基本检查,
		String title = overlayLayout.getTitle();
		// 判断是否有输入标题
		if (TextUtils.isEmpty(title)) {
			// The checks run in the order title, description, contact, and stop at the first
			// failure with a centered toast naming that field.
			reportInputWrong(getString(R.string.quatadex_report_title_hint));
			return;
		}

		String description = overlayLayout.getDescription();
		// 判断是否有输入内容
		if (TextUtils.isEmpty(description)) {
			reportInputWrong(getString(R.string.quatadex_report_message_hint));
			return;
		}

		// 判断输入的联系方式
		String contact = overlayLayout.getContact();
		// Contact is optional. An empty value passes, but any other text must satisfy
		// StringUtil.isEmail or isPhone; text that is neither is rejected here.
		if (!TextUtils.isEmpty(contact) && !StringUtil.isEmail(contact) && !StringUtil.isPhone(contact)) {
			reportInputWrong(getString(R.string.quatadex_report_contact_hint));
			return;
		}
		if (!TextUtils.isEmpty(contact)) {
			// A valid, non-empty contact is stored synchronously with commit under the key Contact
			// in the QuataDexFeedback preferences.
			SharedPreferences preferences = getApplicationContext().getSharedPreferences("QuataDexFeedback",
					Context.MODE_PRIVATE);
			preferences.edit().putString("Contact", contact).commit();
		}

		// The overlay is written and the Report item updated first, so the Report already holds
		// the new overlay path when the message is built.
		saveOverlay();

		Report.getInstance().title = title;
		Report.getInstance().description = description;
		Report.getInstance().contact = contact;
		
		// The message is built from the Report fields set just above, which is why clear() runs
		// only after putMessage.
		IssueMessage msg = Report.getInstance().getIssueMessageForProblem(msgType);
		
		MyApplication.mClient.getActiveSession().putMessage(msg);

		// 初始化当前报告的信息
		SmallBitmapCache.getInstance(10).evictAll();
		Report.getInstance().clear();

		// 显示报告成功弹出框
		showSuccessWindow();
	}

	/**
	 * Dims this window to 40 percent opacity, shows a centered popup and dismisses it after 1000
	 * ms through uiHandler. Dismissing it restores full opacity and finishes the activity. The
	 * popup anchors to overlayLayout's view, so it needs edit mode and the handler created in
	 * onCreate.
	 */
	protected void showSuccessWindow() {
		LayoutInflater in = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View surface = in.inflate(R.layout.quatadex_report_success, null);

		final PopupWindow pw = new PopupWindow(surface, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		pw.setTouchable(true);
		pw.setFocusable(true);
		// A background drawable is set so the popup can be dismissed by touches outside it.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				WindowManager.LayoutParams attr = getWindow().getAttributes();
				attr.alpha = 1f;
				getWindow().setAttributes(attr);
				finish();
			}
		});
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.alpha = 0.4f;
		getWindow().setAttributes(attr);
		pw.showAtLocation(overlayLayout.getContentView(), Gravity.CENTER, 0, 0);

		this.uiHandler.postDelayed(new Runnable() {
			public void run() {
				pw.dismiss();
			}
		}, 1 * 1000);
	}

	/**
	 * 弹出提示对话框
	 */
	protected void showHintWindow() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.create();

		dialog.setView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.quatadex_bugtag_hint, null));

		dialog.show();
		// The width is 70 percent of the screen width; for example, 1080 px gives 756. It is
		// applied after show() because the dialog window's size is set up when it is shown.
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.7);
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		dialog.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 当个用户在report的Activity点击返回键时，提醒用户是否退出，前面编辑都不会被保存
	 */
	protected void showQuitDialog() {
		// Confirming runs deleteScreenshot, which clears the Report, deletes the files and
		// finishes; Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle("退出").setMessage("确定退出反馈吗？您已输入的信息将不会被上传")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteScreenshot();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 重新加载截屏和覆盖图，并根据截屏尺寸设置屏幕方向
	 */
	public void refresh(String overlayPath) {
		// The argument goes into the second slot of setBitmaps, the one onCreate fills with
		// screenshotPath, while the current overlayPath field fills the first.
		overlayLayout.setBitmaps(this.overlayPath, overlayPath);
		// runOnUiThread runs setOrientation at once when already on the main thread and queues it
		// there otherwise.
		runOnUiThread(new Runnable() {
			public void run() {
				setOrientation();
			}
		});
	}

	private void setOrientation() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the bounds are decoded, so the size is read without allocating the pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(screenshotPath, opts);
		final int height = opts.outHeight;
		final int width = opts.outWidth;

		// Portrait is chosen only when the image is strictly taller than wide, such as 1080x1920.
		// A square image, or a failed decode where both sizes are -1, gives landscape.
		setRequestedOrientation(width < height ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		TUtils.setShakeOrientation(width, height);
	}

	/**
	 * 报告无效的输入，弹出toast提示
	 */
	private void reportInputWrong(String msg) {
		((FeedbackOverlayLayout) overlayLayout).showDescriptionWindow(this, false, false);
		// 弹出报错提示
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
