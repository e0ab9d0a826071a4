/*
 * Fills the lazily inflated sections of a moment card (text, one image, an image grid, a shared
 * link, a file attachment and a voice clip) from ViewStubs, reusing views already inflated in a
 * recycled row. Each init method first looks up its views in the row and inflates the stub only
 * when they are missing, then binds data and click or long-click listeners that open the detail
 * page, an image pager, a web page or small list dialogs. Attachment downloads go through a
 * DownloadPool and report back through the AttachmentStatusListener methods, which post to a
 * main-looper Handler to update progress widgets stored on the Attachment itself. Voice playback
 * shares one MediaPlayer and the id in _playId; after pauseMedia releases the player, initMedia
 * must run again before the next playRecord. getDurationSet fills durationSet, and
 * refreshAudioView then sizes audio views by clip length.
 */
package mimeno.momentgarden.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.entity.ExternalContent;
import mimeno.momentgarden.invokeitems.GetAudiosDurationMillisecond;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.ui.MomentApplication;
import mimeno.momentgarden.ui.MomentDetailActivity;
import mimeno.momentgarden.ui.MomentFragment;
import mimeno.momentgarden.ui.R;
import mimeno.momentgarden.ui.adapter.MomentAdapter;

import cn.sharesdk.framework.ShareSDK;

import collaboration.common.emoji.Emoji;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.InsideWebActivity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.download.AudioDownloadPool;
import collaboration.infrastructure.ui.download.AudioDownloader;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.PlayRecordView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 主要功能：动态卡片具体内容初始化
 */
public class ViewStubController implements AttachmentStatusListener {
    /**
     * Queue for attachment downloads, created in the constructor with a limit of 128; tasks are
     * added only from the open-or-download dialog when the file is not yet local.
     */
    private DownloadPool _downloadPool;
    /**
     * Icon view of the attachment row bound most recently by initAttachmentContent. completed()
     * redraws this one view's icon, so it reflects only the last row bound, not every attachment
     * row.
     */
    public ImageView imageView;
    /**
     * Id of the clip now playing, or Guid.empty when none. playRecord sets or clears it, the
     * completion listener and pauseMedia clear it, and refreshAudioView compares against it to
     * choose the playing or idle look.
     */
    private Guid _playId = Guid.empty;
    /**
     * Local path of the clip now playing; it is set and cleared together with _playId.
     */
    private String switchAudioPath = "";
    /**
     * Audio id to duration in milliseconds. getDurationSet replaces the whole map with each server
     * answer, and refreshAudioView reads it to size views.
     */
    private HashMap<Guid, Long> durationSet = new HashMap<Guid, Long>();
    /**
     * The one player shared by every audio view; it is null between pauseMedia and the next
     * initMedia.
     */
    private MediaPlayer _media;
    /**
     * Both action dialogs store their Dialog and ListView here, so these fields hold whichever
     * dialog was shown last.
     */
    private Dialog dlg;
    private ListView menus;
    /**
     * Audio view found or inflated by the latest initAudioContent call.
     */
    private PlayRecordView audioView;
    // 请求码--从第三方app打开文件
    public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 99;
    /**
     * 当前的Adapter只是MomentAdapter
     */
    public Adapter adapter;
    /**
     * Activity used for resources, dialogs, toasts and starting intents; initAudioContent also
     * casts it to Activity to reach runOnUiThread.
     */
    private Activity _context;
    /**
     * Host hooks: OnNotifyChange after durations arrive, and refreshPlayRecordView whenever the
     * playing state changes.
     */
    private NotifyDataChangeCallback _callback;
    /**
     * Size suffix appended to an image guid to build its URL, computed once in the constructor
     * from a 200dp edge.
     */
    private String type;
    /**
     * Holds the forward-by-email dialog so its item listener can dismiss it.
     */
    private Dialog attachmentDialog;
    /**
     * Base image URL, the default image service combined with "mg"; image guids plus a suffix are
     * appended to it.
     */
    private String rootUrl;
    /**
     * A single flag shared by every view bound through the maxLine overload of initTextContent, so
     * a click on any one of those buttons flips the state the others read.
     */
    private boolean isShow = true;
    /**
     * Bound to the main looper; the download callbacks post here so widget changes run on the UI
     * thread.
     */
    public Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Downloads voice clips that are not yet on disk; created with a limit of 3 for the moment app
     * id.
     */
    private AudioDownloadPool audioDownloader;

    /**
     * When non-empty, used by initImageContent in place of type as the image URL suffix.
     */
    private String specialType;

    /**
     * Builds the shared state every init method relies on: initializes ShareSDK with the
     * application context, creates both download pools, computes the image suffix and root URL,
     * and creates the media player.
     */
    public ViewStubController(Adapter adapter, Activity context, NotifyDataChangeCallback callback) {
        ShareSDK.initSDK(CollaborationHeart.getAppContext());
        this._context = context;
        this.adapter = adapter;
        _downloadPool = new DownloadPool(_context, 128);
        _callback = callback;
        audioDownloader = new AudioDownloadPool(context, 3, MomentApplication.momentAppId);
        int imageWidth = DensityUtils.dp2px(200);
        // For example, if dp2px(200) returns 400, type becomes "_3_400_400.jpg".
        type = "_3_" + imageWidth + "_" + imageWidth + ".jpg";
        rootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(context), "mg");
        initMedia();
    }

    /**
     * Plain-text binding. A ViewStub can be inflated only once and is gone from the hierarchy
     * afterwards, so the stub is inflated only when contentText is not already present in the row.
     */
    public void initTextContent(View parent, ViewStub textStub, final String text) {
        TextView textView = (TextView) parent.findViewById(R.id.contentText);
        if (textView == null) {
            View textContent = textStub.inflate();
            textView = (TextView) textContent.findViewById(R.id.contentText);
        }
        //将文本中的Emoji字符转为图片显示
        textView.setText(Emoji.getSpanned(text));
        // The raw text is kept as the tag because copyContent copies v.getTag(), not the spanned
        // text shown with emoji images.
        textView.setTag(text);
        textView.setOnLongClickListener(copyContent);
    }

    /**
     * Limits the text to maxLine lines and, once the view is laid out, shows contentBtn as an
     * expand and collapse toggle if the text has more lines than that.
     */
    public void initTextContent(final View parent, ViewStub textStub, final String text, final int maxLine) {
        TextView contentView = (TextView) parent.findViewById(R.id.contentText);
        if (contentView == null) {
            View textContent = textStub.inflate();
            contentView = (TextView) textContent.findViewById(R.id.contentText);
        }
        final TextView textView = contentView;
        // Must be set before the post below runs so the collapsed state is already in place on
        // first draw.
        textView.setMaxLines(maxLine);
        textView.setText(Emoji.getSpanned(text));
        // getLineCount() returns 0 before layout, so the line count is read once the view has
        // been laid out, and compared with maxLine.
        textView.post(new Runnable() {
            @Override
            public void run() {
                final int lines = textView.getLineCount();
                if (lines > maxLine) {
                    TextView contentBtn = (TextView) parent.findViewById(R.id.contentBtn);
                    contentBtn.setVisibility(View.VISIBLE);
                    contentBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The toggle uses the shared isShow flag: when it is true the view is
                            // fixed at maxLine lines, otherwise at the full count captured in
                            // lines. For example, with maxLine 3 and 7 laid-out lines, a first
                            // click while isShow is true sets 7 lines and the next click sets 3.
                            isShow = !isShow;
                            textView.setLines(isShow ? maxLine : lines);
                        }
                    });
                }
            }
        });
    }

    /**
     * Card-text binding used in the moment list. It trims trailing newlines, estimates the line
     * count with getLineCount to decide whether to show the expand mark, makes a tap on the text
     * open MomentDetailActivity for a result, makes a long press offer copying, and makes the mark
     * toggle between full text and maxLine lines with an end ellipsis. value must not be null,
     * because the trim loop calls endsWith on it.
     */
    public void initTextContent(final Fragment fragment, final View parent, ViewStub textStub, final String value, final Guid momentId, final int maxLine) {
        TextView contentView = (TextView) parent.findViewById(R.id.contentText);
        TextView mark = (TextView) parent.findViewById(R.id.contentBtn);
        String trimmedValue = value;
        // Strips every trailing newline so they do not count as extra rows; for example, "hi\n\n"
        // becomes "hi".
        while (trimmedValue.endsWith("\n")) {
            trimmedValue = trimmedValue.substring(0, trimmedValue.length() - 1);
        }
        final String text = trimmedValue;
        if (contentView == null) {
            View textContent = textStub.inflate();
            contentView = (TextView) textContent.findViewById(R.id.contentText);
            mark = (TextView) textContent.findViewById(R.id.contentBtn);
        }
        //将文本中的Emoji字符转为图片显示
        contentView.setText(Emoji.getSpanned(text));
        contentView.setMaxLines(maxLine);

        // 字符串总的行数
        int lineSize = getLineCount(contentView.getTextSize(), text,
                (int) (DensityUtils.getScreenWidth(_context) - DensityUtils.dp2px(80)));
        // The view has no width before layout, so the estimate uses the screen width minus 80dp.
        // The mark is shown only when that estimate exceeds maxLine, and its label is reset to
        // expand so a reused row does not keep an expose label.
        mark.setVisibility(lineSize > maxLine ? View.VISIBLE : View.GONE);
        mark.setText(parent.getContext().getString(R.string.expand));

        final TextView textView = contentView;
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fragment.getActivity(), MomentDetailActivity.class);
                intent.putExtra("momentId", momentId);
                fragment.startActivityForResult(intent, MomentFragment.MOMENT_DETAIL_PAGE_CHANGED);
            }
        });
        contentView.setTag(text);
        contentView.setOnLongClickListener(copyContent);
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At click time the view is laid out, so its real width is used. If the estimated
                // rows exceed the lines now shown, the text is collapsed and gets expanded with no
                // line limit and no ellipsis; otherwise it goes back to maxLine with an end
                // ellipsis. For example, with 6 estimated rows and maxLine 3, the first click
                // expands, and the next click sees 6 not greater than 6 and collapses.
                int width = textView.getWidth();
                int rows = getLineCount(textView.getTextSize(), text, width);
                if (rows > textView.getLineCount()) {// 目前的行数
                    textView.setText(Emoji.getSpanned(text));
                    textView.setMaxLines(Integer.MAX_VALUE);
                    textView.setEllipsize(null);
                    ((TextView) v).setText(parent.getContext().getString(R.string.expose));
                } else {
                    textView.setText(Emoji.getSpanned(text));
                    textView.setMaxLines(maxLine);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    ((TextView) v).setText(parent.getContext().getString(R.string.expand));
                }
            }
        });
    }

    /**
     * 将本文内容的文本按照TextView的宽度分行，预估展示的总行数。
     *
     * @param textSize 字体的大小
     * @param text     文本内容
     * @param width    装载文本内容的TextView的宽度
     * @return 预估的总行数
     */
    private int getLineCount(float textSize, String text, int width) {
        // The text is split on newlines and each piece is measured with a Paint at the view's text
        // size. A piece without "[" is measured as words, and a piece with "[" is cut at "[" so
        // that recognized emoji names can be counted at a fixed 20dp width each. Every float added
        // to the int rows or rows_num through += is truncated to an int.
        int rows = 0;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        // String.split drops trailing empty strings, so trailing newlines add no rows, while an
        // empty line in the middle counts as one row below.
        String[] split_ns = text.split("\n");
        for (int i = 0; i < split_ns.length; i++) {
            String[] split_nIs = split_ns[i].split("\\[");
            if (!split_ns[i].contains("[")) {// 不包含Emoji整体
                float rows_width = 0;
                String string = split_ns[i];
                if (TextUtils.isEmpty(string)) {
                    rows++;
                    continue;
                }
                String[] split_space = string.split(" ");// 空格划分
                if (!string.contains(" ")) {
                    // With no space, the whole piece is measured at once. For example, with width
                    // 500 and a measured 1200, (1200 + 499) / 500 is 3.398 and rows grows by 3; a
                    // measured 300 adds 1.
                    rows_width += paint.measureText(string);
                    rows += rows_width > width ? ((rows_width + width - 1) / width) : 1;
                } else {
                    int rows_num = 0;// 因单词超出宽度而增加的行数
                    boolean isFirstWord = true;
                    // Every token after the first gets its leading space back so its measured
                    // width includes the gap. Only all-letter tokens (isWord) can push rows_num
                    // when they overflow the width; any other token just adds its width.
                    for (String string_i : split_space) {
                        if (isFirstWord) {
                            isFirstWord = false;
                        } else {
                            string_i = " " + string_i;
                        }
                        if (isWord(string_i)) {
                            boolean flag_is_30 = rows_width + paint.measureText(string_i) <= width;
                            if (!(flag_is_30)) {//大于宽度
                                rows_width += paint.measureText(string_i);
                                // Adds the number of whole widths now filled to rows_num and keeps
                                // the remainder as the width used on the current row. For example,
                                // width 500 and a running 1100 add 2 and leave 100.
                                rows_num += rows_width / width;
                                rows_width %= width;
                            } else {
                                rows_width += paint.measureText(string_i);
                            }
                        } else {
                            rows_width += paint.measureText(string_i);
                        }
                    }
                    // The width left over adds rows only when it reaches at least one full width,
                    // rounded up: 1000 at width 500 adds 2, and 1100 adds 3.
                    rows += rows_width >= width ? (rows_width % width > 0 ? (rows_width / width + 1) : rows_width / width) : 0;
                    rows += rows_num;
                }
            } else {// 包含Emoji整体
                // Emoji branch. The split at "[" leaves each candidate emoji name before its "]",
                // and pieces are measured in order while rows_width carries over between them.
                float rows_width = 0;
                int rows_num = 0;// 因Emoji或单词超出宽度而增加的行数
                boolean flag = true;
                for (String string : split_nIs) {
                    // A piece is read as "name]rest" only if it contains "]" and either is not the
                    // first piece or the whole text (not only this line) starts with "[". Text
                    // before the first "[" is measured as plain words in the last branch.
                    if (string.contains("]")
                            && (!flag || text.startsWith("["))) {
                        String emoji = string.substring(0, string.indexOf("]"));
                        Emoji em = Emoji
                                .getEmojiByTextInEmojiGroups(emoji);
                        // A recognized name counts as 20dp. If that would pass the width, a new
                        // row starts holding just the emoji; the text after "]" is then measured
                        // word by word.
                        if (em != null) {// Emoji存在
                            String word = string.substring(string.indexOf("]") + 1,
                                    string.length());
                            if ((rows_width + DensityUtils.dp2px(20)) > width) {
                                rows_num++;
                                rows_width = DensityUtils.dp2px(20);
                            } else {
                                rows_width += DensityUtils.dp2px(20);
                            }

                            String[] split_space = word.split(" ");// 空格划分
                            boolean isFirstWord = true;
                            for (String string_j : split_space) {
                                if (isFirstWord) {
                                    isFirstWord = false;
                                } else {
                                    string_j = " " + string_j;
                                }
                                if (isWord(string_j)) {
                                    boolean flag_is_30_j = rows_width + paint.measureText(string_j) <= width;
                                    if (!flag_is_30_j) {//大于宽度
                                        rows_width += paint.measureText(string_j);
                                        rows_num += rows_width / width;
                                        rows_width %= width;
                                    } else {
                                        rows_width += paint.measureText(string_j);
                                    }
                                } else {
                                    rows_width += paint.measureText(string_j);
                                }
                            }
                        } else {
                            // An unknown name is measured as literal text, so the "[" removed by
                            // the split is put back first.
                            string = "[" + string;
                            String[] split_space = string.split(" ");// 空格划分
                            boolean isFirstWord = true;
                            for (String string_k : split_space) {
                                if (isFirstWord) {
                                    isFirstWord = false;
                                } else {
                                    string_k = " " + string_k;
                                }
                                if (isWord(string_k)) {
                                    boolean flag_is_30_k = rows_width + paint.measureText(string_k) <= width;
                                    if (!(flag_is_30_k)) {//大于宽度
                                        rows_width += paint.measureText(string_k);
                                        rows_num += rows_width / width;
                                        rows_width %= width;
                                    } else {
                                        rows_width += paint.measureText(string_k);
                                    }
                                } else {
                                    rows_width += paint.measureText(string_k);
                                }
                            }
                        }
                    } else {
                        String[] split_space = string.split(" ");// 空格划分
                        boolean isFirstWord = true;
                        for (String string_l : split_space) {
                            if (isFirstWord) {
                                isFirstWord = false;
                            } else {
                                string_l = " " + string_l;
                            }
                            if (isWord(string_l)) {
                                boolean flag_is_30_l = rows_width + paint.measureText(string_l) <= width;
                                if (!(flag_is_30_l)) {//大于宽度
                                    rows_width += paint.measureText(string_l);
                                    rows_num += rows_width / width;
                                    // In this branch an overflowing word leaves rows_width at that
                                    // word's own width modulo the row width, not at the running
                                    // total's remainder.
                                    rows_width = paint.measureText(string_l) % width;
                                } else {
                                    rows_width += paint.measureText(string_l);
                                }
                            } else {
                                rows_width += paint.measureText(string_l);
                            }
                        }
                    }
                    // Only the first piece gets the startsWith("[") test. After each piece, full
                    // widths are added to rows and only the remainder is carried into the next
                    // piece.
                    flag = false;
                    rows += rows_width >= width ? (rows_width % width > 0 ? (rows_width / width + 1) : rows_width / width) : 0;
                    rows_width %= width;
                }
                rows += rows_num;
            }
        }
        return rows;
    }

    /**
     * 判断是否是字母组成的字符串
     *
     * @param string 待判断的字符串
     * @return 去掉首尾空白后全部由英文字母组成时为true
     */
    private boolean isWord(String string) {
        // The loop checks characters after trim, so the spaces that getLineCount prefixes are
        // ignored; " Hello" gives true and " 3d" gives false. An empty or all-space string has no
        // characters to fail, so it gives true.
        boolean flag = true;
        char[] trim_string_30 = string.trim().toCharArray();
        for (char c : trim_string_30) {
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {// 非英文字母
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Binds one image. The default bitmap and the network load are applied only when the view has
     * no tag, so a view that already has a tag is left as is. Tapping it opens the image pager on
     * a one-element list.
     */
    public void initImageContent(View parent, ViewStub imageStub, final Guid guid) {
        View imageContent;
        BitmapMemoryImageView imageView = (BitmapMemoryImageView) parent
                .findViewById(R.id.moment_image_view);
        if (imageView == null) {
            imageContent = imageStub.inflate();
            imageView = (BitmapMemoryImageView) imageContent
                    .findViewById(R.id.moment_image_view);
        }
        if (imageView.getTag() == null) {
            //加载一张默认图片
            imageView.setImageBitmap(ImageUtils.readBitMap(_context, R.drawable.default_image));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The suffix is specialType when it is neither null nor empty, and type otherwise; the
            // URL is rootUrl combined with the guid followed by that suffix.
            String s = (specialType == null || "".equals(specialType)) ? type : specialType;
            BOImageLoader.getInstance().DisplayImage(UrlUtility.combine(rootUrl, guid + s), imageView);
        }
        final ArrayList<Guid> guids = new ArrayList<Guid>();
        guids.add(guid);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list holds only guid, so position is always 0.
                int position = guids.indexOf(guid);
                Intent intent = CollaborationIntentCenter.createImagePagerIntent(_context, guids, CollaborationHeart.getMomentGardenImageHub(), position);
                _context.startActivity(intent);
            }
        });

    }

    /**
     * The stub's inflate() result is cast directly, so the stub's layout root must itself be the
     * MomentImageStubView with id images; later calls find it by that id and only pass it the new
     * ids.
     */
    public void initImagesContent(View parent, ViewStub imagesStub, ArrayList<Guid> imageIds) {
        MomentImageStubView imagesContent = (MomentImageStubView) parent.findViewById(R.id.images);
        if (imagesContent == null) {
            imagesContent = (MomentImageStubView) imagesStub.inflate();
        }
        imagesContent.setData(imageIds);
    }

    /**
     * Binds a shared web link: a tap opens InsideWebActivity on the URL, and a long press offers
     * email or copy through showPopDialog. If any of the three views is missing, the stub is
     * inflated and all three are looked up again from parent, where the inflated layout now sits.
     */
    public void initExternalContent(View parent, ViewStub externalContentStub, final ExternalContent externalContent) {
        View group = parent.findViewById(R.id.share_group);
        BitmapMemoryImageView preview=(BitmapMemoryImageView)parent.findViewById(R.id.web_preview);
        TextView content=(TextView) parent.findViewById(R.id.web_text);
        if(group==null||preview==null||content==null) {
             externalContentStub.inflate();
            preview  = (BitmapMemoryImageView) parent.findViewById(R.id.web_preview);
             content = (TextView) parent.findViewById(R.id.web_text);
            group = parent.findViewById(R.id.share_group);

        }
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from building or starting the intent is logged with the URL
                // instead of reaching the click handler's caller.
                try{
                    Intent intent = new Intent(_context, InsideWebActivity.class);

                    intent.putExtra("IconRes", R.drawable.btn_ispace_selector);
                    intent.putExtra("BackgroundRes", R.drawable.actionbar_ispace_bg);
                    intent.putExtra("WithNavigationBottomBar", true);
                    intent.putExtra("Url", externalContent.url);
                    intent.putExtra("MainColorResId", R.color.ispace);
                    intent.putExtra("Title", _context.getString(R.string.share_web));
                    intent.putExtra("HaveShareBtn",true);
                    _context.startActivity(intent);

                } catch (Exception e) {
                    Logger.error("ViewStubController", "Can't open url : " + externalContent.url, e);
                }
            }
        });
        group.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopDialog(externalContent.url);
                return true;
            }
        });
        // Shows the link text, or the URL itself when the text is null or empty.
        content.setText(TextUtils.isEmpty(externalContent.text) ? externalContent.url : externalContent.text);

        // Without an image id the preview is hidden. With one, it is made visible again, so a
        // reused row does not keep a hidden preview.
        if (!Guid.isNullOrEmpty(externalContent.imageId)) {
            preview.setVisibility(View.VISIBLE);
            BOImageLoader.getInstance().DisplayImage(UrlUtility.combine(rootUrl,externalContent.imageId + type), preview);

        } else {
            preview.setVisibility(View.GONE);
        }

    }


    /**
     * Binds only the first attachment in the moment's JSON. It wires the attachment's progress
     * widgets and this listener onto the Attachment, adds a long press to forward the file by
     * email and a tap to open or download it, and sets the status, name, size and type icon from
     * whether the file exists locally.
     */
    public void initAttachmentContent(View parent, ViewStub attachmentContentStub, final Moment moment) {
        String attachmentsJson = moment.attachmentsJson;
        View momentItem =parent.findViewById(R.id.moment_item_content_bg);
        View attachmentDetail =parent.findViewById(R.id.attachment_detail);
        ImageView attachmentTypeImage =(ImageView)parent.findViewById(R.id.attachment_type_icon);
        TextView fileName=(TextView)parent.findViewById(R.id.file_name);
        TextView fileSize=(TextView)parent.findViewById(R.id.file_size);
        ProgressBar progress=(ProgressBar)parent.findViewById(R.id.progress);
        TextView progressText=(TextView)parent.findViewById(R.id.progress_text);
        if(attachmentDetail == null||fileName==null||fileSize==null||progress==null||progressText==null) {
            attachmentContentStub.inflate();
             momentItem =parent.findViewById(R.id.moment_item_content_bg);
             attachmentDetail =parent.findViewById(R.id.attachment_detail);
             attachmentTypeImage =(ImageView)parent.findViewById(R.id.attachment_type_icon);
            // The default bitmap is set only on fresh inflation; the icon is replaced later from
            // the mime type anyway.
            attachmentTypeImage.setImageBitmap(ImageUtils.readBitMap(_context, R.drawable.default_image));
             fileName=(TextView)parent.findViewById(R.id.file_name);
             fileSize=(TextView)parent.findViewById(R.id.file_size);
             progress=(ProgressBar)parent.findViewById(R.id.progress);
             progressText=(TextView)parent.findViewById(R.id.progress_text);
        }
        // Remembered for completed(), which redraws this icon after a download.
        this.imageView = attachmentTypeImage;

        ArrayList<Attachment> attachments = null;
        // A parse or deserialize failure is logged and leaves attachments null, which is treated
        // like an empty list.
        try {
            attachments = Attachment.deserialize(JsonUtility.parseJsonObject(moment.attachmentsJson));
        } catch (Exception e) {
            Logger.error("MomentFragment", "Attachment can`t deserialize", e);
        }

        // With no attachment, the views are left exactly as they were.
        if (attachments == null || attachments.isEmpty()) {
            // 为空或null则暂时什么也不显示。
        } else {
            final Attachment attachment = attachments.get(0);
            // The download pool reports progress and completion through the Attachment, so these
            // fields let onPublishProgress and completed reach this row's widgets.
            attachment.progressBar = progress;
            attachment.progressText = progressText;
            attachment.listener = this;
            momentItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    attachmentDialog = DialogUtility.showNewDialog(_context, new String[]{_context.getResources().getString(R.string.forwarded_to_email)  }, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Same local path as used by the tap handler and the status check
                            // below: a task-force attachment path with Guid.empty and the
                            // attachment id.
                            String path = AttachmentDirectory.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
                            File file = new File(path);
                            try {
                                // The forward needs external storage; the local file is copied
                                // into the app's external temp folder under the attachment's own
                                // name and that copy is attached to an email intent.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    File tempFolder = new File(CollaborationHeart.getAppStorage().getExternalTempPath());
                                    if (!tempFolder.exists()) {
                                        tempFolder.mkdirs();
                                    }
                                    File tempFile = new File(tempFolder, attachment.name);
                                    // Stops with the failure toast if there is no local file, or
                                    // if the attachment name resolves to a path outside the temp
                                    // folder, for example a name containing "../".
                                    if (!file.exists() || !isInsideFolder(tempFolder, tempFile)) {
                                        Toast.makeText(_context, R.string.forwarded_to_email_failed, Toast.LENGTH_SHORT).show();
                                        attachmentDialog.dismiss();
                                        return;
                                    }
                                    // A failed copy or canonical-path lookup throws to the outer
                                    // catch, which shows the same failure toast before the dialog
                                    // is dismissed.
                                    StorageUtility.copyFile(file, tempFile);
                                    if (file.exists()) {
                                        try {
                                            Intent eIntent = SystemUtility.createSendEmailIntent(_context, "", "", tempFile.getAbsolutePath());
                                            _context.startActivity(eIntent);
                                        } catch (Exception e) {
                                            Toast.makeText(_context, _context.getResources().getString(R.string.feedback_no_email_application), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(_context, R.string.no_external_storage, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(_context, R.string.forwarded_to_email_failed, Toast.LENGTH_SHORT).show();
                            }
                            attachmentDialog.dismiss();
                        }
                    });
                    return true;
                }
            });
            // A tap computes the server URL and local path, then offers open when the file exists
            // or download when it does not.
            momentItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String attachmentUrl = getMomentAttachmentUrl(moment.id, attachment.id);
                    String path = AttachmentDirectory.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
                    File file = new File(path);

                    if (file.exists()) {
                        showIsDownLoadedOrOpenedActionDialog(true, path, attachmentUrl, attachment);
                    } else {
                        showIsDownLoadedOrOpenedActionDialog(false, path, attachmentUrl, attachment);
                    }
                }
            });


            //规则：如果文件存在就是DOWNLOADED,如果不存在就是NOTDOWNLOAD，其他情况就是DOWNLOADING
            String filePath = AttachmentDirectory.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
            // Status comes only from whether the file exists, so this row shows DOWNLOADED or
            // NOTDOWNLOAD; a progress bar appears during a download only through
            // onPublishProgress.
            File file = new File(filePath);
            boolean existFile = file.exists();
            if (existFile) {
                attachment.status = DownloadStatus.DOWNLOADED;
            } else if (!existFile) {//本地没有此附件
                attachment.status = DownloadStatus.NOTDOWNLOAD;
            } else {
                attachment.status = DownloadStatus.DOWNLOADING;
            }

            attachment.progressBar.setVisibility(View.GONE);
            switch (attachment.status) {
                case NOTDOWNLOAD:
                    attachment.progressBar.setVisibility(View.GONE);
                    progressText.setText("");
                    break;
                case DOWNLOADING:
                    attachment.progressBar.setVisibility(View.VISIBLE);
                    break;

                case DOWNLOADED:
                    attachment.progressBar.setVisibility(View.GONE);
                    progressText.setText("");
                    break;

                default:
                    Logger.error("TaskLogAdapter", "Unknown AttachmentStatus " + attachment.status);
            }

            fileName.setVisibility(View.VISIBLE);
            fileSize.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            fileName.setText(attachment.name);
            // A non-zero duration leaves the size text empty; otherwise the byte count is
            // formatted by computeFileSize.
            if (attachment.duration != 0) {
                fileSize.setText("");
            } else {
                fileSize.setText(computeFileSize(attachment.size));
            }
            attachmentTypeImage.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.GONE);
            attachmentDetail.setVisibility(View.VISIBLE);
            // The icon depends on the mime type and on whether the file is already present
            // locally.
            attachmentTypeImage.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, file.exists()));
        }
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments, and adds a trailing separator
     * to the folder path so that "/tmp/a" does not count as containing "/tmp/ab/x".
     * getCanonicalPath can throw IOException, which the caller's catch turns into the failure
     * toast.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Fills the two ids into the "Moments/{0}/Attachments/{1}" pattern and appends the result to
     * the default moment service base.
     */
    private String getMomentAttachmentUrl(Guid momentId, Guid attachmentId) {
        String urlPattern = "Moments/{0}/Attachments/{1}";
        String url = UrlUtility.format(urlPattern, momentId, attachmentId);
        return UrlUtility.combine(DirectoryConfiguration.getDefaultMomentService(_context), url);
    }

    /**
     * 弹出打开或下载附件的操作对话框
     *
     * @param isOpened      附件是否已在本地，可直接打开
     * @param path          附件的本地路径
     * @param attachmentUrl 附件的下载地址
     * @param attachment    附件
     */
    private void showIsDownLoadedOrOpenedActionDialog(final boolean isOpened , final String path, final String  attachmentUrl, final Attachment attachment) {
        // The dialog has two items whose first entry depends on isOpened: index 0 opens the local
        // file through OfficeUtil or queues a download to path, and index 1 cancels. The dialog is
        // dismissed after the switch whatever the choice.
        dlg = new Dialog(_context);
        LayoutInflater li = (LayoutInflater) _context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.list_dialog, null, false);
        menus = (ListView) view.findViewById(R.id.list_menu);
        if (isOpened) {
            menus.setAdapter(new ArrayAdapter<String>(_context, android.R.layout.simple_list_item_1, new String[]{_context.getResources().getString(R.string.dialog_menu_open_file),
                    _context.getResources().getString(R.string.dialog_menu_cancel)}));
        } else {
            menus.setAdapter(new ArrayAdapter<String>(_context, android.R.layout.simple_list_item_1, new String[]{_context.getResources().getString(R.string.dialog_menu_downloaded_to_the_local),
                    _context.getResources().getString(R.string.dialog_menu_cancel)}));
        }

        menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                switch (menuIndex) {
                    case 0:
                        if (isOpened) {
                            OfficeUtil.openAppFile(_context, path, attachment, false, null, null, null);
                        } else {
                            // The download reports back through the listener set on attachment in
                            // initAttachmentContent.
                            _downloadPool.addTask(attachment, attachmentUrl, path);
                        }
                        break;
                    case 1:
                        dlg.dismiss();
                        break;
                }
                dlg.dismiss();
            }
        });
        //为对话框设置一个视图
        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
    }

    /**
     * Long-press menu for a shared link with three items: email the URL, copy it, and cancel.
     */
    private void showPopDialog(final String url) {

        dlg = new Dialog(_context);
        LayoutInflater li = (LayoutInflater) _context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.list_dialog, null, false);
        menus = (ListView) view.findViewById(R.id.list_menu);
        menus.setAdapter(new ArrayAdapter<String>(_context, android.R.layout.simple_list_item_1, new String[]{_context.getResources().getString(R.string.forwarded_to_email),
                _context.getResources().getString(R.string.copy), _context.getResources().getString(R.string.dialog_menu_cancel)}));
        menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                switch (menuIndex) {
                    // If no app can take the email intent, the exception is turned into a toast.
                    case 0:
                        try {
                            Intent eIntent = SystemUtility.createSendEmailIntentWithContent("", url);
                            _context.startActivity(eIntent);
                        } catch (Exception e) {
                            Toast.makeText(_context, _context.getResources().getString(R.string.feedback_no_email_application), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        dlg.dismiss();
                        break;
                    // Uses the android.text ClipboardManager type imported at the top of this
                    // file. Cancel, index 2, matches no case and is closed by the dismiss after
                    // the switch.
                    case 1:
                        ClipboardManager clip = (ClipboardManager) _context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        clip.setText(url);
                        break;
                }
                dlg.dismiss();
            }
        });
        //为对话框设置一个视图
        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
    }

    /**
     * Byte count to a short label with at most two fraction digits; above 1024 bytes it switches
     * to KB, and above 1024 KB to MB. For example, 1024 gives "1024 B", 1536 gives "1.5 KB" and
     * 3145728 gives "3 MB".
     */
    private String computeFileSize(long size) {
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);

        String fileSize;
        if (size > 1024) {
            float kbSize = size / (float) 1024;
            if (kbSize > 1024) {
                float mbSize = kbSize / (float) 1024;
                fileSize = formatter.format(mbSize) + " MB";
            } else {
                fileSize = formatter.format(kbSize) + " KB";
            }
        } else {
            fileSize = String.valueOf(size) + " B";
        }

        return fileSize;
    }

    /**
     * Binds a voice clip. A tap plays or stops it through playRecord. If the file is not on disk,
     * a download is queued and the view is refreshed on the UI thread when it completes; otherwise
     * it is refreshed now. A failed download does nothing.
     */
    public PlayRecordView initAudioContent(View parent, ViewStub audioStub, final Guid audioId) {
        audioView = (PlayRecordView) parent.findViewById(R.id.audio);
        if (audioView == null) {
            View audioContent = audioStub.inflate();
            audioView = (PlayRecordView) audioContent.findViewById(R.id.audio);
            // A freshly inflated view starts with the idle image; reused views get their state
            // from refreshAudioView.
            audioView.endCustomAnimation(R.drawable.moment_play_record_2);
        }
        // The local path is derived from the audio id alone, so the existence check below and
        // playRecord look at the same file.
        final String audioFilePath = AttachmentDirectory.getFilePath(audioId, "audio/collaboration.amr");

        audioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A missing file makes FileInputStream throw FileNotFoundException, an
                    // IOException, so it lands in this log call.
                    ViewStubController.this.playRecord(v, audioId, audioFilePath);
                } catch (IOException e) {
                    Logger.error("MomentAdapter", "Failed to play audio");
                }
            }
        });

        File file = new File(audioFilePath);
        if (!file.exists()) {
            // Captured for the completion callback, which may run after the audioView field has
            // moved on to another row.
            final PlayRecordView view = audioView;
            audioDownloader.addTask(audioId, new AudioDownloader.AudioDownloaderListener() {
                @Override
                public void failed() {
                }

                @Override
                public void complete() {
                    //通知刷新View
                    ((Activity) _context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAudioView(view, audioId);
                        }
                    });
                }
            });

        } else {
            refreshAudioView(audioView, audioId);
        }
        return audioView;
    }

    /**
     * Shows the playing animation only when this id is the one playing, and tells the host either
     * way. When the duration is known, the view gets a width from computeRecordViewLength; the
     * layout params are cast to LinearLayout.LayoutParams, so the audio view must sit in a
     * LinearLayout.
     */
    private void refreshAudioView(PlayRecordView audioView, Guid audioId) {
        //对于正在播放的第一时间显示。
        if (_playId.equals(audioId)) {
            _callback.refreshPlayRecordView(audioView, true);
            audioView.startCustomAnimation(R.drawable.ic_moment_record_animation);
        } else {
            _callback.refreshPlayRecordView(audioView, false);
            audioView.endCustomAnimation(R.drawable.moment_play_record_2);
        }
        // Until getDurationSet has answered, or for ids the server did not return, the width and
        // duration are left unchanged.
        if (durationSet != null && durationSet.containsKey(audioId)) {
            long duration = durationSet.get(audioId);
            audioView.setDuration(duration);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) audioView.getLayoutParams();
            layoutParams.width = computeRecordViewLength(duration);
            audioView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Acts as a toggle for the tapped clip. Anything playing is stopped and the tapped view set
     * idle; then a different clip is loaded and started, while tapping the clip that was playing
     * only clears _playId. For example, tapping A plays A, tapping A again stops it, and tapping B
     * while A plays stops A and starts B.
     */
    private void playRecord(View v, Guid attachmentId, String attachmentPath) throws IOException {
        if (_media.isPlaying()) {
            ((PlayRecordView) v).endCustomAnimation(R.drawable.moment_play_record_2);
            _callback.refreshPlayRecordView((PlayRecordView) v, false);
            _media.stop();
        }
        if (!attachmentId.equals(_playId)) {
            _playId = attachmentId;
            // After stop() the player cannot take a new data source, so reset() returns it to its
            // initial state before setDataSource.
            _media.reset();
            switchAudioPath = attachmentPath;
            File file = new File(switchAudioPath);
            FileInputStream fis = new FileInputStream(file);
            _media.setDataSource(fis.getFD());
            // prepare() runs on the calling UI thread and returns only once the file is ready to
            // start.
            _media.prepare();
            _media.start();
            _callback.refreshPlayRecordView((PlayRecordView) v, true);
            ((PlayRecordView) v).startCustomAnimation(R.drawable.ic_moment_record_animation);
        } else {
            // Clearing the path and id here makes the next tap on this clip start it again.
            _playId = Guid.empty;
            switchAudioPath = "";
        }
    }

    /**
     * Creates the player only when none exists, so calling it repeatedly keeps one player. When a
     * clip ends, the completion listener clears the playing state and calls the host with a null
     * view.
     */
    public void initMedia() {
        if (_media == null) {
            _media = new MediaPlayer();
            _media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    switchAudioPath = "";
                    _playId = Guid.empty;
                    _callback.refreshPlayRecordView(null, false);
                }
            });
        }
    }

    /**
     * Stops and releases the player and clears the playing state, then tells the host that nothing
     * is playing. _media is null afterwards, so initMedia must run before the next playRecord.
     */
    public void pauseMedia() {
        if (_media != null) {
            if (_media.isPlaying()) {
                _media.stop();
            }
            _media.release();
            _media = null;
        }
        switchAudioPath = "";
        _playId = Guid.empty;
        _callback.refreshPlayRecordView(null, false);
    }


    /**
     * Host hooks. OnNotifyChange is called after durations load so rows can be rebound;
     * refreshPlayRecordView gets the affected view, or null when none in particular, and whether
     * it is playing.
     */
    public interface NotifyDataChangeCallback {
        void OnNotifyChange();

        void refreshPlayRecordView(PlayRecordView view, boolean isPlaying);
    }

    /**
     * The width is 80dp plus an equal share per whole second of a span equal to the screen width
     * less 180dp, split into 60 steps; duration / 1000 drops the milliseconds. For example, with a
     * 1080px screen and dp2px giving 150 for 50dp and 240 for 80dp, the span is 540, so a 12500 ms
     * clip is 240 + 9 × 12 = 348px.
     */
    private int computeRecordViewLength(long duration) {
        int screenWidth = DensityUtils.getScreenWidth(_context) - DensityUtils.dp2px(50);
        int standardRecordWidth = DensityUtils.dp2px(80);
        return (int) (standardRecordWidth + (screenWidth - standardRecordWidth - DensityUtils.dp2px(50)) * 1.0 / (60) * (duration / 1000));
    }


    @Override
    public void onPublishProgress(final int progress, final Attachment attachment) {
        // Posted to the main-looper Handler so the widget changes run on the UI thread. The bar
        // and its text are made visible on the first update, and a progress of 42 shows "42%".
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (attachment.progressBar.getVisibility() != View.VISIBLE) {
                    attachment.progressBar.setVisibility(View.VISIBLE);
                    attachment.progressText.setVisibility(View.VISIBLE);
                }
                attachment.progressBar.setProgress(progress);
                attachment.progressText.setText(String.valueOf(progress) + "%");
            }
        });
    }

    @Override
    public void completed(final Attachment attachment, final boolean isSucceeded) {
        // On success the progress widgets are hidden and the list adapter is notified; adapter is
        // cast to MomentAdapter, so it must be one. Then the last-bound attachment icon is redrawn
        // from the file's presence. On failure only a network toast is shown.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (isSucceeded) {
                    attachment.progressText.setVisibility(View.GONE);
                    attachment.progressBar.setVisibility(View.GONE);
                    if (adapter != null) {
                        ((MomentAdapter) adapter).notifyDataSetChanged();
                    }
                    if (ViewStubController.this.imageView != null) {
                        String filePath = AttachmentDirectory.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
                        File file = new File(filePath);
                        ViewStubController.this.imageView.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, file.exists()));
                    }
                } else {
                    Toast.makeText(_context, R.string.network_disable, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * This overload has an empty body.
     */
    @Override
    public void completed(Attachment attachment, boolean isSucceeded, Date updateSince) {

    }

    /**
     * An empty list sends no request. Otherwise the durations for all ids are fetched in one async
     * call; on success durationSet is replaced by the result and the host is told to rebind, and a
     * failure leaves the old map in place.
     */
    public void getDurationSet(final ArrayList<Guid> ids) {
        if (ids.size() != 0) {
            GetAudiosDurationMillisecond invokeItem = new GetAudiosDurationMillisecond(ids, MomentApplication.momentAppId);
            MomentApplication.getAudioHub().invokeAsync(invokeItem, 4, true, new HttpEngineCallback() {
                @Override
                public void handleFailure(HttpInvokeItem invokeItem, boolean isFromMemory) {
                }

                @Override
                public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromMemory) {
                    durationSet = ((GetAudiosDurationMillisecond) invokeItem).getOutput();
                    _callback.OnNotifyChange();
                }
            });
        }
    }

    /**
     * 长按弹出复制文本的对话框
     */
    private View.OnLongClickListener copyContent = new View.OnLongClickListener() {
        // A one-item dialog, Copy, that copies the long-pressed view's tag text; empty or missing
        // text copies nothing. Returning true consumes the long press.
        @Override
        public boolean onLongClick(final View v) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(_context.getResources().getString(R.string.dialog_menu_copy_text));
            String[] arr = new String[list.size()];
            final String[] params = list.toArray(arr);
            final Dialog dlg = new Dialog(_context);
            final LayoutInflater li = (LayoutInflater) _context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.list_dialog, null, false);
            ListView menus = (ListView) view.findViewById(R.id.list_menu);
            menus.setTag(params);
            menus.setAdapter(new ArrayAdapter<String>(_context, android.R.layout.simple_list_item_1, params));
            menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    switch (index) {
                        case 0:
                            String text = (String) v.getTag();
                            if (TextUtils.isEmpty(text)) break;
                            // Below Honeycomb only the android.text clipboard exists; from
                            // Honeycomb on the text goes in as plain-text ClipData.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                android.text.ClipboardManager cmb = (android.text.ClipboardManager) _context.getSystemService(_context.CLIPBOARD_SERVICE);
                                cmb.setText(text);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) _context.getSystemService(_context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Copied Text", text);
                                clipboard.setPrimaryClip(clip);
                            }
                            Toast.makeText(_context, R.string.copy_text_succeed, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    dlg.dismiss();
                }
            });
            dlg.setContentView(view);
            dlg.setTitle(R.string.action_dialog_title);
            dlg.show();
            return true;
        }
    };

    /**
     * The suffix override used by initImageContent; null or empty means the default type suffix.
     */
    public String getSpecialType() {
        return specialType;
    }

    /**
     * Must be set before initImageContent runs for a view to take effect, and only for views that
     * have no tag yet.
     */
    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }
}
