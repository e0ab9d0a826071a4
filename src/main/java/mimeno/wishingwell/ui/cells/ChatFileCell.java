/*
 * Shows one wish log's attachment as a chat row with a type icon, name, size and a download
 * progress bar, and acts on taps. setMessageObject must run first: it binds the wish id, the log
 * and the decoded attachment that onClick, both action dialogs and the loader callbacks read. A
 * tap checks for a cached copy on disk. Images go through a server fetch of the wish's images into
 * a pager, GIFs go straight to a detail viewer, and other files open one of two list dialogs that
 * preview, open or download the file, or add it to the wish's materials. Downloads report back
 * through the FileLoaderDelegate callbacks, which update the progress views and icon on the UI
 * thread.
 */
package mimeno.wishingwell.ui.cells;

import android.app.Activity;
import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.MimeUtils;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.wishingwell.invokeitems.FetchAttachments;
import mimeno.wishingwell.invokeitems.GetWish;
import mimeno.wishingwell.invokeitems.UpdateWish;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.model.WishStatus;
import mimeno.wishingwell.ui.R;
import mimeno.wishingwell.ui.WishingWellApplication;
import mimeno.wishingwell.ui.utils.AndroidUtilities;
import mimeno.wishingwell.ui.utils.AttachmentManager;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.util.TextSizeFormatUtil;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFileCell extends BaseCell implements View.OnClickListener,
		AttachmentManager.FileLoaderDelegate {
	
	public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 99;

	/**
	 * Context given at construction; onClick uses it for the applicant check, and addMaterials
	 * casts it to Activity for the loading overlay.
	 */
	private Context mContext;

	private ImageView attachmentTypeImage;

	private TextView fileNameTv;
	private TextView fileSizeTv;
	private TextView progressTv;
	private ProgressBar progressBar;
	/**
	 * Holds the most recent dialog from either action-dialog method; the item listeners dismiss it
	 * through this field, so building a new dialog replaces the reference they use.
	 */
	private Dialog dlg;
	private ListView menus;

	/**
	 * Set by setMessageObject; while it is still null, onClick returns at once.
	 */
	private Attachment attachment;
	private Guid wishId;
	private WishLog wishLog;
	/**
	 * Supplied from outside through setWish and may be null, in which case a non-image tap only
	 * gets the dialog without the add-materials item.
	 */
	private Wish wish;

	public ChatFileCell(Context context) {
		super(context);
		mContext = context;
	}

	public Wish getWish() {
		return wish;
	}

	public void setWish(Wish wish) {
		this.wish = wish;
	}

	@Override
	public View onCreateCellView(Context context, View parentView) {
		return View.inflate(context, R.layout.layout_ww_chat_file_cell, null);
	}

	@Override
	public void onCellViewCreated(Context context, View contentView) {
		attachmentTypeImage = (ImageView) contentView
				.findViewById(R.id.file_cell_attachment_type_icon);
		fileNameTv = (TextView) contentView
				.findViewById(R.id.file_cell_file_name);
		// Leaves 150 dp for the icon and margins; for example, if dp2px(150) gives 450 on a
		// 1080-pixel-wide screen, the name is capped at 630 pixels.
		fileNameTv.setMaxWidth(DensityUtils.getScreenWidth(context)
				- DensityUtils.dp2px(150));
		fileSizeTv = (TextView) contentView
				.findViewById(R.id.file_cell_file_size);
		progressTv = (TextView) contentView
				.findViewById(R.id.file_cell_progress_text);
		progressBar = (ProgressBar) contentView
				.findViewById(R.id.file_cell_progress);
		
		// Placeholder until setMessageObject swaps in the icon for the attachment's type.
		attachmentTypeImage.setImageBitmap(ImageUtils.readBitMap(context,
				R.drawable.default_image));
		// The whole row is the tap target, handled by onClick.
		contentView.setOnClickListener(this);
		TextSizeFormatUtil.setTitleSize(
				LoginConfiguration.getDefaultTextSize(context), fileNameTv);
		TextSizeFormatUtil.setContentSize(
				LoginConfiguration.getDefaultTextSize(context), fileSizeTv);
		TextSizeFormatUtil.setDetailSize(
				LoginConfiguration.getDefaultTextSize(context), progressTv);
		
	}

	@Override
	public void setMessageObject(Guid wishId, WishLog wishLog) {
		super.setMessageObject(wishId, wishLog);
		// Returns before any field or view is touched, so values and texts bound earlier stay as
		// they were.
		if (Guid.isNullOrEmpty(wishId) || wishLog == null) {
			return;
		}
		this.wishId = wishId;
		this.wishLog = wishLog;
		// The attachment's id keys both the local cache path and the server URLs used later.
		attachment = WishLog.deserializeAttachment(wishLog);

		String location = AttachmentDirectory.getWishingWishAttachmentPath(
				wishId, attachment.id.toString());
		File cacheFile = new File(location);
		// The icon variant depends on whether a cached copy already exists at the wish-specific
		// path.
		boolean hasImageFile = cacheFile.exists();

		attachmentTypeImage.setImageResource(AttachmentExtension
				.getTypeIconResourceId(attachment.mimeType, hasImageFile));
		fileNameTv.setText(attachment.name);
		fileSizeTv.setText(AndroidUtilities.computeFileSize(attachment.size));
		// Progress views start hidden; fileLoadProgressChanged shows them during a download and
		// fileDidLoaded hides them again.
		progressBar.setVisibility(View.GONE);
		progressTv.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (Guid.isNullOrEmpty(wishId) || attachment == null) {
			return;
		}

		String attachmentUrl = WishingWellApplication.getAttachmentUrl(wishId,
				attachment.id);
		String attachmentLocation = AttachmentDirectory
				.getWishingWishAttachmentPath(wishId, attachment.id.toString());
		File cacheFile = new File(attachmentLocation);
		// The cached flag becomes isOpened for non-image types, which picks the menu strings and
		// decides whether menu item 1 opens the local file or starts a download.
		boolean hasImageFile = cacheFile.exists();
		if (hasImageFile) {
			// IMAGE and GIF types follow the same route whether or not the file is cached.
			if (attachment.type.equals(AttachmentType.IMAGE)) {
				responseToImageClick(attachment, attachmentUrl,
						attachmentLocation);
			} else if (attachment.type.equals(AttachmentType.GIF)) {
				showImageDetail(attachment, attachmentUrl, attachmentLocation);
			}
			else {
				// For a cached file, the add-materials dialog is offered to the applicant of an
				// editable wish; a null wish always gets the other dialog.
				if (wish != null
						&& wish.isApplicant(DirectoryConfiguration
								.getUserId(mContext)) && wish.isEditable()) {
					showIsDownLoadedOrOpenedActionDialog(true,
							attachmentLocation, attachmentUrl, attachment,
							wishLog);
				} else {
					showActionDialogWithoutAddMaterials(true,
							attachmentLocation, attachmentUrl, attachment,
							wishLog);
				}
			}
		} else {
			if (attachment.type.equals(AttachmentType.IMAGE)) {
				responseToImageClick(attachment, attachmentUrl,
						attachmentLocation);
			} else if (attachment.type.equals(AttachmentType.GIF)) {
				showImageDetail(attachment, attachmentUrl, attachmentLocation);
			} else {
				// For an uncached file this condition also requires the status to be none of
				// Approved, Rejected and Cancelled.
				if (wish != null
						&& wish.isApplicant(DirectoryConfiguration
								.getUserId(mContext)) && wish.isEditable()
						&& wish.getStatus() != WishStatus.Approved
						&& wish.getStatus() != WishStatus.Rejected
						&& wish.getStatus() != WishStatus.Cancelled) {
					showIsDownLoadedOrOpenedActionDialog(false,
							attachmentLocation, attachmentUrl, attachment,
							wishLog);
				} else {
					showActionDialogWithoutAddMaterials(false,
							attachmentLocation, attachmentUrl, attachment,
							wishLog);
				}
			}
		}
	}

	/**
	 * Fetches the wish's image attachments so the tapped image can open in a pager among the
	 * others; a missing engine, a failed request, a non-zero code or an empty list all fall back
	 * to the single-image detail view.
	 */
	private void responseToImageClick(
			final Attachment attachment, final String attachmentUrl,
			final String attachmentLocation) {
		HttpEngine httpEngine = WishingWellApplication.getWishingWellEngine();
		if (httpEngine != null) {
			try {
				// The overlay is best effort: if the context cannot be cast to Activity, the
				// exception is printed and the request still goes out.
				LoadingView.show(getContext(), (Activity) getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Request body has the form {"MimeTypes": [...]} listing every image MIME type, so the
			// server filters to images.
			JsonWriter jsonWriter = new JsonWriter();
			jsonWriter.beginObject();
			jsonWriter.name("MimeTypes");
			jsonWriter.beginArray();
			List<String> mimeTypes = MimeUtils.getImageMimeTypeList();
			for (String type : mimeTypes) {
				jsonWriter.value(type);
			}
			jsonWriter.endArray();
			jsonWriter.endObject();

			// Reads wish.getId(), so this path expects setWish to have supplied a wish.
			FetchAttachments item = new FetchAttachments(wish.getId(),
					0, 999, DateTimeUtility.getDateTimeString(new Date()),
					jsonWriter);
			httpEngine.invokeAsync(item,
					3, true,
					new HttpEngineCallback() {

						@Override
						public void handleFailure(HttpInvokeItem item,
								boolean isCache) {
							LoadingView.dismiss();
							showImageDetail(attachment, attachmentUrl,
									attachmentLocation);
						}

						@Override
						public void handleSuccess(HttpInvokeItem item,
								boolean isCache) {
							LoadingView.dismiss();
							FetchAttachments.Result result = ((FetchAttachments) item)
									.getOutput();
							// The pager opens only when the code is 0 and the list is non-empty.
							if (result.code == 0) {
								ArrayList<Attachment> attachments = result.attachments;
								if (attachments != null
										&& !attachments.isEmpty()) {
									showImagesImagePager(attachments,
											attachmentUrl);
								} else {
									showImageDetail(attachment, attachmentUrl,
											attachmentLocation);
								}
							} else {
								showImageDetail(attachment, attachmentUrl,
										attachmentLocation);
							}
						}
					});
		} else {
			showImageDetail(attachment, attachmentUrl,
					attachmentLocation);
		}
	}

	/**
	 * Opens the pager at the tapped image's position in the URL list; if that URL is not in the
	 * list, it starts at index 0, the first entry after the reversal.
	 */
	private void showImagesImagePager(ArrayList<Attachment> attachments,
			String attachmentUrl) {
		ArrayList<String> imageUrls = getImageUrlsViaAttachments(attachments);
		if (imageUrls != null) {
			int currentIndex = imageUrls.indexOf(attachmentUrl);
			if (currentIndex < 0) {
				currentIndex = 0;
			}
			Intent intent = CollaborationIntentCenter
					.createImagePagerIntentViaUrls(getContext(), imageUrls,
							currentIndex);
			getContext().startActivity(intent);
		}
	}

	/**
	 * Keeps only IMAGE-type attachments, so GIFs are dropped, builds each URL from the bound
	 * wishId, then reverses the order; for example, server order A, B, C yields URLs for C, B, A.
	 */
	private ArrayList<String> getImageUrlsViaAttachments(
			ArrayList<Attachment> attachments) {
		ArrayList<String> imageUrls = new ArrayList<String>();
		for (Attachment att : attachments) {
			if (att.type.equals(AttachmentType.IMAGE)) {
				String attachmentUrl = WishingWellApplication
						.getAttachmentUrl(wishId, att.id);
				imageUrls.add(attachmentUrl);
			}
		}
		Collections.reverse(imageUrls);
		return imageUrls;
	}

	/**
	 * Scales the attachment's stored width and height to fit the screen with ImageUtils.getReSize,
	 * requests a preview at that size, and also passes the full URL, the local path and the size
	 * to the detail screen.
	 */
	private void showImageDetail(Attachment item, String attachmentUrl,
			String fileDownloadPath) {
		int width = DensityUtils.getScreenWidth(getContext());
		int height = DensityUtils.getScreenHeight(getContext());
		int[] reSize = ImageUtils.getReSize(item.width, item.height, width,
				height);
		String imagePreviewUrl = WishingWellApplication.getPreviewImageUrl(
				wishId, item.id, reSize[0], reSize[1]);
		int fileSize = (int) item.size;
		Intent intent = CollaborationIntentCenter.createImageDetailIntent(
				getContext(), imagePreviewUrl, attachmentUrl, fileDownloadPath,
				fileSize);
		getContext().startActivity(intent);
	}

	/**
	 * Menu rows are handled by index, so the order of chat_file_cell_array_1 (cached) and
	 * chat_file_cell_array_2 (not cached) must match: 0 previews online, 1 opens the cached file
	 * with openAppFile or downloads it, and 2 closes.
	 */
	private void showActionDialogWithoutAddMaterials(final boolean isOpened,
			final String downLoadFilePath, final String downLoadUrl,
			final Attachment attachment, final WishLog wishLog) {
		dlg = new Dialog(getContext()); // 生成一个Dialog
		View view = View.inflate(getContext(), R.layout.list_dialog, null); // 获取Dialog的View
		menus = (ListView) view.findViewById(R.id.list_menu);
		// 一个显示Dialog菜单选项的ListView对象
			String[] array = null; // 定义一个字符串数组，用于接收res文件夹下的对应菜单显示选项
			if (isOpened) {
				array = this.getResources().getStringArray(
						R.array.chat_file_cell_array_1);
			} else {
				array = this.getResources().getStringArray(
						R.array.chat_file_cell_array_2);
			}

			// 这个构造函数是Android提供的默认的Dialog菜单，android.R.layout.simple_list_item_1
			// 是Android提供的布局文件，array是上面接收的Dialog要显示的选项文字
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(), android.R.layout.simple_list_item_1, array);
			menus.setAdapter(adapter); // 把显示选项的ListView添加到Dialog窗口中，即听过该方法显示出来
			menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int index, long id) {
					switch (index) {
					case 0:
						OfficeUtil.fileOnlinePreview(
								(Activity) getContext(), wishId, wishLog.getId(), OfficeUtil.IdType.Wish, attachment.name);
						break;
					// A download passes this cell as delegate, so progress and completion come
					// back to fileLoadProgressChanged and fileDidLoaded.
					case 1:
						// open file
						if (isOpened) {
							OfficeUtil.openAppFile((Activity) getContext(),
									downLoadFilePath, attachment, true, wishId, wishLog.getId(),
									OfficeUtil.IdType.Wish);
						} else {
							// download
							AttachmentManager.getInstance().loadFile(
									getContext(), wishId, attachment, true,
									false, ChatFileCell.this);
						}
						break;
					case 2:
						// cancle
						dlg.dismiss();
						break;
					default:
						break;
					}
					// Runs after every row, so the dialog closes whatever was chosen.
					dlg.dismiss(); // 选择item后关闭Dialog
				}
			});
		dlg.setContentView(view); // 将自定义的View设置到Dialog窗口中去
		dlg.setTitle(R.string.action_dialog_title);
		dlg.show();
	}

	/**
	 * Same layout as the dialog above but from arrays 3 and 4, with add-materials at index 2 and
	 * close at 3; a cached file opens through OfficeUtil.openFile with its name and MIME type
	 * instead of openAppFile.
	 */
	private void showIsDownLoadedOrOpenedActionDialog(final boolean isOpened,
			final String downLoadFilePath, final String downLoadUrl,
			final Attachment attachment, final WishLog wishLog) {
		dlg = new Dialog(getContext()); // 生成一个Dialog
		View view = View.inflate(getContext(), R.layout.list_dialog, null); // 获取Dialog的View
		menus = (ListView) view.findViewById(R.id.list_menu);
		// 一个显示Dialog菜单选项的ListView对象
			String[] array = null; // 定义一个字符串数组，用于接收res文件夹下的对应菜单显示选项
			if (isOpened) {
				array = this.getResources().getStringArray(
						R.array.chat_file_cell_array_3);
			} else {
				array = this.getResources().getStringArray(
						R.array.chat_file_cell_array_4);
			}

			// 这个构造函数是Android提供的默认的Dialog菜单，android.R.layout.simple_list_item_1
			// 是Android提供的布局文件，array是上面接收的Dialog要显示的选项文字
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(), android.R.layout.simple_list_item_1, array);
			menus.setAdapter(adapter); // 把显示选项的ListView添加到Dialog窗口中，即听过该方法显示出来
			menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int index, long id) {
					switch (index) {
					case 0:
						OfficeUtil.fileOnlinePreview(
								(Activity) getContext(), wishId, wishLog.getId(), OfficeUtil.IdType.Wish, attachment.name);
						break;
					case 1:
						// open file
						if (isOpened) {
							OfficeUtil.openFile((Activity) getContext(),
									downLoadFilePath, attachment.name,
									attachment.mimeType, true, wishId,
									wishLog.getId(), OfficeUtil.IdType.Wish);
						} else {
							// download
							AttachmentManager.getInstance().loadFile(
									getContext(), wishId, attachment, true,
									false, ChatFileCell.this);
						}
						break;
					case 2:
						// add materials
						addMaterials();
						break;
					case 3:
						// cancle
						dlg.dismiss();
						break;
					default:
						break;
					}
					dlg.dismiss(); // 选择item后关闭Dialog
				}
			});
		dlg.setContentView(view); // 将自定义的View设置到Dialog窗口中去
		dlg.setTitle(R.string.action_dialog_title);
		dlg.show();
	}

	/**
	 * Upload callbacks are part of the delegate interface; this cell only reacts to download
	 * progress and completion.
	 */
	@Override
	public void fileUploadProgressChanged(String location, float progress) {
	}

	@Override
	public void fileDidUploaded(String location, Guid attachmentId) {

	}

	@Override
	public void fileDidFailedUpload(String location) {

	}

	@Override
	public void fileDidLoaded(final Guid attachmentId, String location,
			final File finalFile, int mediaId) {
		// Views may only be changed on the UI thread, so the update is posted there.
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Progress views are hidden for any finished load, even one for another
				// attachment.
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (progressTv != null) {
					progressTv.setVisibility(View.GONE);
				}

				// A load for an attachment other than the one now bound leaves the icon alone.
				if (attachment == null || !attachmentId.equals(attachment.id))
					return;
				// The icon is recomputed from whether the downloaded file now exists.
				attachmentTypeImage.setImageResource(AttachmentExtension
						.getTypeIconResourceId(attachment.mimeType,
								finalFile.exists()));
			}
		});
	}

	/**
	 * Left empty, so a failed download changes no views.
	 */
	@Override
	public void fileDidFailedLoad(Guid wishId, String location, int canceled) {

	}

	@Override
	public void fileLoadProgressChanged(String location, final float progress) {
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
					// Treats progress as a fraction: 0.42 becomes 42 and "42%"; the int cast
					// truncates, so 0.999 shows 99.
					progressBar.setProgress((int) (progress * 100));
				}
				if (progressTv != null) {
					progressTv.setVisibility(View.VISIBLE);
					progressTv.setText((int) (progress * 100) + "%");
				}
			}
		});
	}

	/**
	 * Read-modify-write of the wish's materials: fetches the current wish, parses its materials
	 * JSON and, unless the attachment is already there by equals, appends it with the current
	 * time. It then converts every entry's CreatedDate from local time to UTC, serializes the list
	 * and sends UpdateWish. On code 0 it copies the cached file to the general attachment path,
	 * posts notification 8287 and shows a success toast; a non-zero code shows a failure toast.
	 */
	private void addMaterials() {
		// The overlay stays up until a branch below dismisses it.
		LoadingView.show(mContext, (Activity) mContext);
		GetWish item = new GetWish(wishId, new Date(System.currentTimeMillis()));
		WishingWellApplication.getWishingWellEngine().invokeAsync(item,
				3, true,
				new HttpEngineHandleStatusCallBack(mContext,
						HttpEngineHandleStatusCallBack.RequestType.LoadingData,
						true) {

					@Override
					public void handleStatusSuccess(HttpInvokeItem request,
							boolean isPreRequest) {
						Wish wish = ((GetWish) request).getOutput();
						try {
							ArrayList<Attachment> materials = null;
							// Empty JSON and a null deserialize result both become an empty list,
							// so the add path always has a list to work on.
							if (TextUtils.isEmpty(wish.getMaterialsJson())) {
								materials = new ArrayList<Attachment>();
							} else {
								JSONObject obj = new JSONObject(
										wish.getMaterialsJson());
								materials = Attachment.deserialize(obj);
								if (materials == null) {
									materials = new ArrayList<Attachment>();
								}
							}

							// A duplicate only shows a toast; the wish is not updated.
							if (materials.contains(attachment)) {
								Toast.makeText(
										mContext,
										R.string.ww_log_toast_added_materials,
										Toast.LENGTH_LONG).show();
								LoadingView.dismiss();
							} else {
								attachment.CreatedDate = new Date();
								materials.add(attachment);

								// Every entry is converted before serialization, the new one
								// included.
								for (Attachment att : materials) {
									att.CreatedDate = DateTimeUtility
											.convertLocalToUtc(att.CreatedDate);
								}
								JsonWriter writer = new JsonWriter();
								Attachment.serialize(writer, materials);
								wish.setMaterialsJson(writer.close());
								UpdateWish item = new UpdateWish(wish);

								WishingWellApplication
										.getWishingWellEngine()
										.invokeAsync(
												item,
												3,
												true,
												new HttpEngineHandleStatusCallBack(
														mContext,
														HttpEngineHandleStatusCallBack.RequestType.LoadingData,
														true) {

													@Override
													public void handleStatusSuccess(
															HttpInvokeItem request,
															boolean isPreRequest) {
														LoadingView.dismiss();

														HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) ((UpdateWish) request)
																.getOutput();

														// Only code 0 counts as success for the update.
														if ((int) result.code == 0) {
															try {

																String wishMaterialLocation = AttachmentDirectory
																		.getWishingWishAttachmentPath(
																				wishId,
																				attachment.id
																						.toString());
																File wishMaterialFile = new File(
																		wishMaterialLocation);

																String attachmentPath = AttachmentDirectory
																		.getWWAttachmentPath(
																				attachment.id,
																				attachment.mimeType);

																File attachmentFile = new File(
																		attachmentPath);
																// A failed copy is only printed; the notification
																// and success toast still follow.
																StorageUtility
																		.copyFile(
																				wishMaterialFile,
																				attachmentFile);
															} catch (IOException e) {
																e.printStackTrace();
															}

															// Listeners registered for id 8287 are notified with
															// no payload.
															NotificationCenter
																	.getInstance()
																	.postNotification(
																			8287,
																			null);

															Toast.makeText(
																	mContext,
																	R.string.result_code_wishwell_add_materials_success,
																	Toast.LENGTH_LONG)
																	.show();

														} else {
															Toast.makeText(
																	mContext,
																	R.string.result_code_wishwell_add_materials_failed,
																	Toast.LENGTH_LONG)
																	.show();
														}

													}

													@Override
													public void handleStatusFailure(
															HttpInvokeItem request,
															boolean isCache) {
														LoadingView.dismiss();
													}
												});

							}

						} catch (JSONException e) {
							e.printStackTrace();
							LoadingView.dismiss();
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem request,
							boolean isPreRequest) {
						// Failures flagged as pre-requests leave the loading overlay showing.
						if (!isPreRequest) {
							LoadingView.dismiss();
						}
					}
				});
	}

}
