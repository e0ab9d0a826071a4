/*
 * Backs a list of social moments: each row shows the owner's avatar and name looked up from the
 * directory, a relative creation time, content sections chosen by what the moment carries, a line
 * of likers and a list of comments. Callers feed or change the rows through setData, addData,
 * setItemData, deleteComment and deleteMoment; each edits the shared _moments list and then calls
 * notifyDataSetChanged. Content rendering and audio durations are delegated to a
 * ViewStubController. One AddCommentPopupView, shared by all rows, toggles a like or opens the
 * comment screen. Deleting a moment or comment goes through a confirm dialog, an asynchronous HTTP
 * request and a loading view. Asynchronous lookups compare view tags so that a recycled row is not
 * filled with another moment's data.
 */
package mimeno.momentgarden.ui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.momentgarden.invokeitems.comment.CreateComment;
import mimeno.momentgarden.invokeitems.comment.DeleteComment;
import mimeno.momentgarden.invokeitems.moment.DeleteMoment;
import mimeno.momentgarden.module.Comment;
import mimeno.momentgarden.module.CommentType;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.ui.MomentApplication;
import mimeno.momentgarden.ui.MomentDetailActivity;
import mimeno.momentgarden.ui.MomentFragment;
import mimeno.momentgarden.ui.MomentsActivity;
import mimeno.momentgarden.ui.NewMomentCommentActivity;
import mimeno.momentgarden.ui.R;
import mimeno.momentgarden.ui.view.AddCommentPopupView;
import mimeno.momentgarden.ui.view.ViewStubController;

import collaboration.common.emoji.Emoji;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PlayRecordView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * getCount and getItem read _moments directly, and the positions handed to click handlers and the
 * popup index into that same list, so any change to _moments must be followed by
 * notifyDataSetChanged before those positions are trusted again.
 */
public class MomentAdapter extends BaseAdapter {

    /**
     * Per-row cache of child views, stored as the row's tag so a recycled row skips the
     * findViewById lookups; one Holder belongs to exactly one inflated row view.
     */
    class Holder {
        BitmapMemoryImageView avatar;
        TextView nameText;
        TextView timeText;
        TextView delete;
        // content containers
        ViewStub textStub;
        ViewStub imageStub;
        ViewStub imagesStub;
        ViewStub audioStub;
        ViewStub externalContentStub;
        ViewStub attachment;

        View commentBtn;
        LinearLayout commentGroup;
        TextView commentLikeNames;
        RelativeLayout commentGroupBackground;      //comment group background that include LinkName and Comment
        View momentContainer;
        /**
         * Set in getView only when the directory lookup returns a non-empty portrait id for the
         * row's current owner.
         */
        Guid portraitId;
        TextView comment_more;
    }

    /**
     * Read once from DirectoryConfiguration in the constructor and compared against owner ids to
     * decide which likes and comments belong to the current user.
     */
    private Guid _myUserId;
    private LayoutInflater _inflater;
    private Activity _context;
    /**
     * Public and replaced by reference in setData and after a successful moment delete, so a list
     * obtained from this field earlier stops being the adapter's data after either call.
     */
    public ArrayList<Moment> _moments;
    private ViewStubController controller;
    /**
     * The one record view currently animating; the controller callback sets it when playback
     * starts and clears it when playback stops.
     */
    public PlayRecordView _playRecordView;
    private MomentFragment _fragment;

    private int commentColor;
    /**
     * Shared by every row; each open calls setData with the tapped moment and position, so the
     * popup always acts on the row that opened it last.
     */
    private AddCommentPopupView popupView;

    /**
     * Field initializers run before this body, so addCommentCallback already exists when it is
     * registered on the popup.
     */
    public MomentAdapter(Activity context, MomentFragment fragment) {

        _context = context;
        _fragment = fragment;
        _inflater = LayoutInflater.from(_context);
        _moments = new ArrayList<Moment>();
        _myUserId = DirectoryConfiguration.getUserId(_context);
        popupView = new AddCommentPopupView(_context);
        popupView.setAddCommentsCallback(addCommentCallback);

        // The controller calls back here to refresh the list and to start or stop the playing
        // animation on an audio row.
        controller = new ViewStubController(this, context,
                new ViewStubController.NotifyDataChangeCallback() {

                    @Override
                    public void OnNotifyChange() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void refreshPlayRecordView(PlayRecordView playRecordView, boolean start) {
                        // On stop, the argument is ignored and the animation ends on the stored
                        // view, which is the one that was started; clearing the field afterwards
                        // means a second stop does nothing.
                        if (start) {
                            if (playRecordView != null) {
                                _playRecordView = playRecordView;
                                _playRecordView.startCustomAnimation(R.drawable.ic_moment_record_animation);
                            }
                        } else {
                            if (_playRecordView != null) {
                                _playRecordView.endCustomAnimation(R.drawable.moment_play_record_2);
                            }
                            _playRecordView = null;
                        }
                    }
                });
        controller.setSpecialType("_5_1_1.jpg");
        commentColor = _context.getResources().getColor(R.color.comment_text);
    }

    public ViewStubController getController() {
        return controller;
    }

    /**
     * Stores the given list by reference, then asks the controller for durations of every
     * non-empty audio id. For example, three moments of which one has audio send a one-element id
     * list.
     */
    public void setData(ArrayList<Moment> datas) {
        _moments = datas;
        ArrayList<Guid> ids = new ArrayList<Guid>();
        for (Moment momentEntity : datas) {
            if (!Guid.isNullOrEmpty(momentEntity.audio))
                ids.add(momentEntity.audio);
        }
        controller.getDurationSet(ids);
        this.notifyDataSetChanged();
    }

    /**
     * Only the comments of the moment with a matching id are replaced; likes, content and audio
     * durations are left as they were.
     */
    public void setItemData(Moment item) {
        ArrayList<Guid> ids = new ArrayList<Guid>();
        for (Moment momentEntity : _moments) {
            if (!Guid.isNullOrEmpty(item.audio))
                ids.add(item.audio);
            if (momentEntity.id.equals(item.id))
                momentEntity.comments = item.comments;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Builds a new comment list without the matching id instead of removing while iterating, which
     * would throw ConcurrentModificationException. Every moment whose id matches is updated.
     */
    public void deleteComment(Guid momentId, Guid commentId) {
        ArrayList<Guid> ids = new ArrayList<Guid>();
        for (Moment momentEntity : _moments) {
            if (momentId.equals(momentEntity.id)) {
                if (!Guid.isNullOrEmpty(momentEntity.audio))
                    ids.add(momentEntity.audio);
                ArrayList<Comment> comments = new ArrayList<Comment>();
                for (Comment commentEntity : momentEntity.comments) {
                    if (!commentEntity.id.equals(commentId))
                        comments.add(commentEntity);
                }
                momentEntity.comments = comments;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Appends the new page, then collects audio ids from the whole list, not just the new moments,
     * so the controller receives every audio id the adapter holds.
     */
    public void addData(ArrayList<Moment> datas) {
        _moments.addAll(datas);
        ArrayList<Guid> ids = new ArrayList<Guid>();
        for (Moment momentEntity : _moments) {
            if (!Guid.isNullOrEmpty(momentEntity.audio))
                ids.add(momentEntity.audio);
        }
        controller.getDurationSet(ids);
        this.notifyDataSetChanged();
    }

    /**
     * Removes the first moment with a matching id; the break right after remove is required,
     * because continuing the for-each over a modified ArrayList would throw
     * ConcurrentModificationException.
     */
    public void deleteMoment(Guid momentId) {
        for (Moment _moment : _moments) {
            if (_moment.id.equals(momentId)) {
                _moments.remove(_moment);
                this.notifyDataSetChanged();
                break;
            }
        }
    }


    @Override
    public int getCount() {
        return _moments.size();
    }

    @Override
    public Object getItem(int position) {
        return _moments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever moments are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Holder holder = null;
        if (view == null) {
            holder = new Holder();
            // A null parent means the row's layout parameters are not taken from the list during
            // inflation.
            view = _inflater.inflate(R.layout.moment_item, null);
            holder.avatar = (BitmapMemoryImageView) view.findViewById(R.id.avatar);
            holder.nameText = (TextView) view.findViewById(R.id.name);
            holder.timeText = (TextView) view.findViewById(R.id.time);
            holder.delete = (TextView) view.findViewById(R.id.delete);
            holder.textStub = (ViewStub) view.findViewById(R.id.textStub);
            holder.imageStub = (ViewStub) view.findViewById(R.id.imageStub);
            holder.imagesStub = (ViewStub) view.findViewById(R.id.imagesStub);
            holder.audioStub = (ViewStub) view.findViewById(R.id.audioStub);
            holder.externalContentStub =
                    (ViewStub) view.findViewById(R.id.externalContentStub);
            holder.attachment = (ViewStub) view.findViewById(R.id.attachment);
            holder.commentBtn = view.findViewById(R.id.commentBtn);
            holder.commentGroup = (LinearLayout) view.findViewById(R.id.comment_group);
            holder.commentLikeNames = (TextView) view.findViewById(R.id.link_names);
            holder.commentGroupBackground = (RelativeLayout) view.findViewById(R.id.comment_group_bg);
            holder.comment_more = (TextView) view.findViewById(R.id.comment_more);
            holder.momentContainer = view.findViewById(R.id.moment_relayout_group);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Anonymous listeners below can only capture final locals, hence this final copy of the
        // holder.
        final Holder holder1 = holder;
        final Moment moment = _moments.get(position);
        // INVISIBLE rather than GONE keeps the delete button's space, so rows line up whether or
        // not the user owns the moment; the click handler checks ownership again before showing
        // the dialog.
        if (moment.ownerId.equals(DirectoryConfiguration.getUserId(_context)))
            holder.delete.setVisibility(View.VISIBLE);
        else
            holder.delete.setVisibility(View.INVISIBLE);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moment.ownerId.equals(_myUserId))
                    showDelMomentDialog(moment);
            }
        });

        final ImageView avatarView = holder.avatar;
        final TextView nameView = holder.nameText;
        // Reset to the default picture before the asynchronous lookup so a recycled row never
        // shows the previous owner's avatar while loading.
        avatarView.setImageResource(R.drawable.default_avatar);

        // Avatar and name both open the owner's moments list, passing whatever the name view is
        // displaying at the time of the click.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_context, MomentsActivity.class);
                intent.putExtra("userId", moment.ownerId);
                intent.putExtra("name", holder1.nameText.getText().toString());
                _fragment.startActivityForResult(intent, MomentFragment.MOMENT_DETAIL_PAGE_CHANGED);
            }
        });
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_context, MomentsActivity.class);
                intent.putExtra("userId", moment.ownerId);
                intent.putExtra("name", holder1.nameText.getText().toString());
                _fragment.startActivityForResult(intent, MomentFragment.MOMENT_DETAIL_PAGE_CHANGED);
            }
        });

        // The owner id tag is what the lookup callback compares against to detect that the row was
        // rebound meanwhile.
        avatarView.setTag(moment.ownerId);
        CollaborationHeart.getDirectoryRepository().getUser(moment.ownerId,
                new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(final DirectoryUser target, boolean isCache) {
                        // the view may have been recycled for another owner meanwhile
                        Guid guid = (Guid) avatarView.getTag();
                        if (guid.equals(moment.ownerId)) {
                            // With an empty portrait id the default avatar set above stays; the
                            // name is updated either way.
                            if (!target.portraitId.isEmpty()) {
                                String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(
                                        target.portraitId,
                                        7,
                                        Constants.portraitSizeS, Constants.portraitSizeS, "png");
                                BOImageLoader.getInstance().DisplayImage(url, avatarView);
                                holder1.portraitId = target.portraitId;
                            }
                            nameView.setText(target.name);
                        }
                    }

                    @Override
                    public void onFailure() {
                        Logger.error("MomentAdapter", "Failed to get user from DirectoryRepository");
                    }

                });
        // createdDate is stored in UTC and converted to local time before being formatted in the
        // social style.
        holder.timeText.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Social,
                DateTimeUtility.convertUtcToLocal(moment.createdDate)));

        // text content
        if (!TextUtils.isEmpty(moment.text)) {
            holder.textStub.setVisibility(View.VISIBLE);
            controller.initTextContent(_fragment, view, holder.textStub,
                    moment.text, moment.id, 6);
        } else
            holder.textStub.setVisibility(View.GONE);
        // image list
        if (moment.imageList != null) {
            ArrayList<Guid> imageList = Moment.convertImageListStringToList(moment.imageList);
            if (imageList.size() == 1) {
                holder.imageStub.setVisibility(View.VISIBLE);
                holder.imagesStub.setVisibility(View.GONE);
                controller.initImageContent(view, holder.imageStub, imageList.get(0));
            } else if (imageList.size() > 1) {
                holder.imageStub.setVisibility(View.GONE);
                holder.imagesStub.setVisibility(View.VISIBLE);
                controller.initImagesContent(view, holder.imagesStub, imageList);
            } else {
                holder.imageStub.setVisibility(View.GONE);
                holder.imagesStub.setVisibility(View.GONE);
            }
        } else {
            holder.imageStub.setVisibility(View.GONE);
            holder.imagesStub.setVisibility(View.GONE);
        }
        // audio
        if (!Guid.isNullOrEmpty(moment.audio)) {
            holder.audioStub.setVisibility(View.VISIBLE);
            controller.initAudioContent(view, holder.audioStub, moment.audio);
        } else
            holder.audioStub.setVisibility(View.GONE);
        // external content
        if (moment.externalContent != null) {
            holder.externalContentStub.setVisibility(View.VISIBLE);
            controller.initExternalContent(view, holder.externalContentStub, moment.externalContent);
        } else
            holder.externalContentStub.setVisibility(View.GONE);
        // attachment
        if (!TextUtils.isEmpty(moment.attachmentsJson)) {
            holder.attachment.setVisibility(View.VISIBLE);
            controller.initAttachmentContent(view, holder.attachment, moment);
        } else
            holder.attachment.setVisibility(View.GONE);

        // Toggles the shared popup. Only a like owned by the current user with a non-empty id
        // counts as liked, so a like that was never confirmed by the server does not mark the
        // popup as liked.
        holder.commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!popupView.isShowing()) {
                    popupView.setData(moment, position);
                    for (Comment like : moment.likes) {
                        if (_myUserId.equals(like.ownerId) && !Guid.isNullOrEmpty(like.id)) {
                            popupView.changeAddLikeStatus(true);
                            popupView.show(v);
                            return;
                        }
                    }
                    popupView.changeAddLikeStatus(false);
                    popupView.show(v);
                } else {
                    popupView.dismiss();
                }
            }
        });
        //hide the comment more button
        holder.comment_more.setVisibility(View.GONE);

        // The moment id tag lets generateLikeView discard a user lookup that finishes after this
        // row was rebound to another moment.
        holder.commentLikeNames.setTag(moment.id);
        // The background is shown if there are likes or comments. For example, two likes and no
        // comments show the background and liker line and hide the comment group; no likes and no
        // comments hide all three.
        if (moment.likes != null && moment.likes.size() > 0) {
            holder.commentGroupBackground.setVisibility(View.VISIBLE);
            holder.commentLikeNames.setVisibility(View.VISIBLE);
            generateLikeView(moment, holder, holder.commentLikeNames);
        } else {
            holder.commentLikeNames.setVisibility(View.GONE);
        }
        if (moment.comments != null && moment.comments.size() > 0) {
            holder.commentGroupBackground.setVisibility(View.VISIBLE);
            holder.commentGroup.setVisibility(View.VISIBLE);
            // Old comment rows are removed first, since a recycled row still holds the previous
            // moment's comments; each comment gets a freshly inflated view.
            holder.commentGroup.removeAllViews();
            for (Comment commentEntity : moment.comments) {
                View commentRoot = generateCommentView(position, commentEntity, null);
                commentRoot.setTag("MomentView");
                holder.commentGroup.addView(commentRoot);
            }
        } else if (moment.likes != null && moment.likes.size() > 0) {
            holder.commentGroup.setVisibility(View.GONE);
        } else {
            holder.commentGroupBackground.setVisibility(View.GONE);
            holder.commentGroup.setVisibility(View.GONE);
        }
        // Opens the detail screen with the moment id in a bundle and a flag marking that it came
        // from history.
        holder.comment_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_context, MomentDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("momentId", moment.id);
                intent.putExtra("fromHistory", true);
                intent.putExtras(bundle);
                _fragment.startActivityForResult(intent, MomentFragment.MOMENT_DETAIL_PAGE_CHANGED);
            }
        });
        // Opens the detail screen for this moment, passing its id as a plain extra.
        holder.momentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(_context, MomentDetailActivity.class);
                intent.putExtra("momentId", moment.id);
                _fragment.startActivityForResult(intent, MomentFragment.MOMENT_DETAIL_PAGE_CHANGED);

            }
        });

        return view;
    }

    //delete moment dialog
    private void showDelMomentDialog(final Moment moment) {
        DialogUtility.showPositiveNegativeAlertDialog(_context,
                R.string.confirm_to_delete_moment,
                R.string.dialog_delete,
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoadingView.show(_context, _context);
                        DeleteMoment deleteMoment = new DeleteMoment(moment.id);
                        // Runs the delete request without blocking; the loading view shown above
                        // is dismissed when the request ends, and failures read from cache show no
                        // message.
                        MomentApplication.getMomentHttpEngine().invokeAsync(deleteMoment, 3, true, new HttpEngineCallback() {
                            @Override
                            public void handleSuccess(HttpInvokeItem item, boolean isFromCache) {
                                LoadingView.dismiss();
                                HttpInvokeItem.HttpInvokeItemStandardOutput out = (HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject();
                                // A non-zero result code means the server refused; only a zero
                                // code removes the moment locally.
                                if (out.code != 0l) {
                                    Toast.makeText(_context, R.string.delete_moment_failed, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Rebuilds the list without the deleted id rather than
                                    // removing in place, and replaces _moments with the new list.
                                    ArrayList<Moment> newMoments = new ArrayList<Moment>();
                                    for (Moment momentEntity : _moments) {
                                        if (!momentEntity.id.equals(moment.id))
                                            newMoments.add(momentEntity);
                                    }
                                    _moments = newMoments;
                                    MomentAdapter.this.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void handleFailure(HttpInvokeItem item, boolean isFromCache) {
                                LoadingView.dismiss();
                                if (!isFromCache) {
                                    Toast.makeText(_context, R.string.network_disable, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The view argument is null from getView, so a new comment row is inflated each time. The
     * commenter's name and an optional reply target are fetched asynchronously and turned into
     * links.
     */
    private View generateCommentView(final int position, final Comment commentEntity, View view) {
        if (view == null) {
            view = _inflater.inflate(R.layout.layout_moments_item_part_comment, null);
        }
        final TextView name = (TextView) view.findViewById(R.id.add_comment_user);
        final TextView content = (TextView) view.findViewById(R.id.comment_content);
        name.setMovementMethod(LinkMovementMethod.getInstance());
        final TextView reply_label = (TextView) view.findViewById(R.id.add_reply_label);
        final TextView reply_name = (TextView) view.findViewById(R.id.add_reply_user_name);

        CollaborationHeart.getDirectoryRepository().getUser(
                commentEntity.ownerId,
                new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(final DirectoryUser target,
                                          boolean isCache) {
                        // The link encodes the user id in the href and HTML-escapes the name, so a
                        // name containing angle brackets or ampersands shows as text rather than
                        // markup.
                        String ownerlink = MessageFormat.format("<a href=\"collaboration.infrastructure.ui.UserDetailActivity://{0}\" style=\"text-decoration:none;\">{1}</a>",
                                target.id.toString(), TextUtils.htmlEncode(String.valueOf(target.name)));
                        name.setText(Html.fromHtml(ownerlink));
                        stripUnderlines(name);
                        // With a reply target the content line is written only after the second
                        // lookup returns; if that lookup fails, the content text is left unset.
                        if (!Guid.isNullOrEmpty(commentEntity.replyToUserId)) {
                            reply_label.setVisibility(View.VISIBLE);
                            reply_name.setVisibility(View.VISIBLE);
                            reply_name.setMovementMethod(LinkMovementMethod.getInstance());
                            CollaborationHeart.getDirectoryRepository().getUser(
                                    commentEntity.replyToUserId,
                                    new DirectoryRepository.OnUserData() {
                                        @Override
                                        public void onSuccess(final DirectoryUser target,
                                                              boolean isCache) {
                                            String ownerlink = MessageFormat.format("<a href=\"collaboration.infrastructure.ui.UserDetailActivity://{0}\">{1}</a>",
                                                    target.id.toString(), TextUtils.htmlEncode(String.valueOf(target.name)));
                                            reply_name.setText(Html.fromHtml(ownerlink));
                                            stripUnderlines(reply_name);
                                            // The name views hold rendered HTML, so getText gives
                                            // plain names. For example, owner Ann replying to Bob
                                            // with " ok " yields Ann, the reply word, Bob, " : "
                                            // and "ok".
                                            content.setText(Emoji.getSpanned(name.getText().toString() + _context.getString(R.string.reply)
                                                    + reply_name.getText().toString() + " : " + commentEntity.text.trim()));
                                        }

                                        @Override
                                        public void onFailure() {
                                        }

                                    });

                        } else {
                            reply_label.setVisibility(View.GONE);
                            reply_name.setVisibility(View.GONE);
                            // Without a reply target the line is the plain name, " : " and the
                            // trimmed text, for example "Ann : hi" for the text " hi ".
                            content.setText(Emoji.getSpanned(name.getText().toString() + " : " + commentEntity.text.trim()));
                        }
                    }

                    @Override
                    public void onFailure() {
                        Logger.error("MomentAdapter", "Failed to get user from DirectoryRepository");
                    }

                });
        // The comment is stored as the tag and read back in the click handler. Tapping your own
        // comment offers deletion; tapping another's opens the reply screen with the moment, the
        // commenter's name and id, and the row position.
        content.setTag(commentEntity);
        content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Comment commentEntity = (Comment) v.getTag();
                if (commentEntity.ownerId.equals(_myUserId)) {
                    showDelCommentDialog(commentEntity);
                } else {
                    Intent intent = new Intent(
                            _context,
                            NewMomentCommentActivity.class);
                    intent.putExtra("momentId",
                            commentEntity.momentId);
                    intent.putExtra("name", name.getText()
                            .toString());
                    intent.putExtra("replyId",
                            commentEntity.ownerId);
                    intent.putExtra("selection", position);
                    _fragment.startActivityForResult(intent,
                            MomentFragment.ADD_COMMENT_REQUEST_CODE);
                }
            }
        });
        return view;
    }


    /**
     * Confirms, then deletes the comment on the server; on a zero result code deleteComment
     * removes it from the local moment and refreshes the list.
     */
    private void showDelCommentDialog(final Comment commentEntity) {
        DialogUtility.showPositiveNegativeAlertDialog(_context,
                R.string.confirm_to_delete_comment,
                R.string.dialog_delete,
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoadingView.show(_context, _context);
                        DeleteComment deleteMoment = new DeleteComment(commentEntity.id);
                        MomentApplication.getMomentHttpEngine().invokeAsync(deleteMoment,
                                3, true, new HttpEngineCallback() {
                                    @Override
                                    public void handleSuccess(
                                            HttpInvokeItem item,
                                            boolean isFromCache) {
                                        LoadingView.dismiss();
                                        DeleteComment.DeleteCommentResult out = ((DeleteComment) item)
                                                .getOutput();
                                        // Any non-zero code shows a failure toast and leaves the
                                        // local comment in place.
                                        if (out.code != 0) {
                                            Toast.makeText(
                                                    _context,
                                                    R.string.delete_moment_failed,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            deleteComment(
                                                    commentEntity.momentId,
                                                    commentEntity.id);
                                        }
                                    }

                                    @Override
                                    public void handleFailure(
                                            HttpInvokeItem item,
                                            boolean isFromCache) {
                                        LoadingView.dismiss();
                                        if (!isFromCache) {
                                            Toast.makeText(
                                                    _context,
                                                    R.string.network_disable,
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Resolves all likers' names in one request and fills the liker line with an icon followed by
     * name links; does nothing when no view is given.
     */
    private void generateLikeView(final Moment moment, final Holder holder, final TextView view) {
        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            ArrayList<Guid> userIds = new ArrayList<Guid>();
            // Every like contributes its owner id, in the order of the likes list.
            for (Comment like : moment.likes) {
                userIds.add(like.ownerId);
            }
            GetUsers getUsers = new GetUsers(DirectoryConfiguration.getUserId(_context), userIds);
            DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getUsers,
                    1,
                    true, new HttpEngineCallback() {


                        @Override
                        public void handleSuccess(HttpInvokeItem item,
                                                  boolean isFromCache) {
                            // the row may have been reused for another moment meanwhile
                            if (!moment.id.equals(view.getTag()))
                                return;
                            ArrayList<DirectoryUser> users = ((GetUsers) item).getOutput();
                            StringBuilder sb = new StringBuilder();

                            // mark for Like Image
                            sb.append("<img src=\"Like\">");

                            // Two spaces follow the icon and a full-width comma separates later
                            // names. For example, users Ann and Bob give the icon, two spaces,
                            // Ann's link, a comma and Bob's link.
                            boolean first = true;
                            for (DirectoryUser user : users) {
                                if (first) {
                                    sb.append("  ");
                                    first = false;
                                } else {
                                    sb.append("，");
                                }
                                String ownerlink = MessageFormat.format("<a href=\"collaboration.infrastructure.ui.UserDetailActivity://{0}\">{1}</a>",
                                        user.id.toString(), TextUtils.htmlEncode(String.valueOf(user.name)));
                                sb.append(ownerlink);
                            }
                            view.setText(Html.fromHtml(sb.toString(),
                                    new ImageGetterWithSideLength(_context, DensityUtils.dp2px(20)), null));
                            stripUnderlines(view);
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem item, boolean isFromCache) {
                            // A network failure on a still-bound row hides the liker line. If the
                            // moment has no comments the whole group and its background are
                            // hidden; if it has comments, the line is hidden only when comment
                            // rows were already added.
                            if (!isFromCache && moment.id.equals(view.getTag())) {
                                if (moment.likes != null && !moment.likes.isEmpty()) {
                                    if (moment.comments != null && !moment.comments.isEmpty()) {
                                        if (holder.commentGroup.getChildCount() > 0) {
                                            holder.commentLikeNames.setVisibility(View.GONE);
                                        }
                                    } else {
                                        holder.commentGroup.setVisibility(View.GONE);
                                        holder.commentLikeNames.setVisibility(View.GONE);
                                        holder.commentGroupBackground.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Swaps each link span for an underline-free one over the same range. The cast needs Spannable
     * text; each caller here sets a LinkMovementMethod on the view first, which makes the TextView
     * keep its text spannable.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // The new span keeps the original URL, so tapping the link still works and only its
            // drawing changes.
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Draws like a normal link, including the link colour set by the superclass, but turns the
     * underline off.
     */
    private class URLSpanNoUnderline extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /*
    sideLength: the drawn width and height of the like icon
     */
    private static class ImageGetterWithSideLength implements Html.ImageGetter {
        private Context _context;
        private int _sideLength;

        public ImageGetterWithSideLength(Context ctx, int sideLength) {
            this._context = ctx;
            this._sideLength = sideLength;
        }

        @Override
        public Drawable getDrawable(String source) {
            Drawable d = _context.getResources().getDrawable(
                    R.drawable.ic_moment_fragment_like);
            d.setBounds(0, 0, _sideLength, _sideLength);
            return d;
        }
    }

    /**
     * Created as a field so it exists before the constructor registers it on the popup.
     */
    private AddCommentPopupView.AddCommentsCallback addCommentCallback = new AddCommentPopupView.AddCommentsCallback() {

        // Acts as a toggle: an existing confirmed like from the current user is removed, otherwise
        // a new like is created.
        @Override
        public void addLike(Moment moment, int position) {
            for (Comment like : moment.likes) {
                if (like.ownerId.equals(_myUserId) && !Guid.isNullOrEmpty(like.id)) {
                    removeLike(moment, position);
                    return;
                }
            }
            addLikes(moment, position);
        }

        // Opens the new-comment screen for the moment and position, then closes the popup.
        @Override
        public void addComment(Moment moment, int position) {
            Intent intent = new Intent(_context, NewMomentCommentActivity.class);
            intent.putExtra("momentId", moment.id);
            intent.putExtra("selection", position);
            _fragment.startActivityForResult(intent, MomentFragment.ADD_COMMENT_REQUEST_CODE);
            popupView.dismiss();
        }

    };

    /**
     * Sends a new like to the server and, when the result code is zero or more, stores the
     * returned id on it and appends it to the moment at the remembered position.
     */
    private void addLikes(final Moment moment, final int position) {
        final Comment like = initMomentLike(moment.id);
        CreateComment addLike = new CreateComment(like);
        MomentApplication.getMomentHttpEngine().invokeAsync(addLike, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean bIsCache) {
                CreateComment.CreateCommentResult result = ((CreateComment) item).getOutput();
                if (result.code >= 0) {
                    like.id = result.commentId;
                    _moments.get(position).likes.add(like);
                    MomentAdapter.this.notifyDataSetChanged();
                    // Marks the popup as liked before closing it, so the next open starts in the
                    // liked state even before the row rebinds.
                    popupView.changeAddLikeStatus(true);
                    popupView.dismiss();
                } else {
                    Toast.makeText(_context, R.string.network_disable, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean bIsCache) {
                if (!bIsCache) {
                    Toast.makeText(_context, R.string.network_disable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds an unsent like owned by the current user: empty text, status 0 and empty JSON
     * metadata. Its id stays unset until the server returns one, so until then the toggle treats
     * the moment as not liked.
     */
    private Comment initMomentLike(Guid momentId) {
        Comment commentEntity = new Comment();
        commentEntity.ownerId = _myUserId;
        commentEntity.momentId = momentId;
        commentEntity.type = CommentType.Like;
        commentEntity.text = "";
        commentEntity.status = 0l;
        commentEntity.metadata = "{}";
        return commentEntity;
    }

    /**
     * Deletes the first confirmed like owned by the current user; break stops after one request.
     * The list is not changed during the loop, as removal happens later in the success callback.
     */
    private void removeLike(final Moment moment, final int position) {
        List<Comment> likes = moment.likes;
        for (final Comment like : likes) {
            if (like.ownerId.equals(_myUserId) && !Guid.isNullOrEmpty(like.id)) {
                DeleteComment removeLike = new DeleteComment(like.id);
                MomentApplication.getMomentHttpEngine().invokeAsync(removeLike, 3, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean bIsCache) {
                        DeleteComment.DeleteCommentResult result = ((DeleteComment) item).getOutput();
                        // Only a zero code removes the like object from the moment at the
                        // remembered position and marks the popup as not liked; any other code
                        // shows the network toast.
                        if (result.code == 0) {
                            _moments.get(position).likes.remove(like);
                            MomentAdapter.this.notifyDataSetChanged();
                            popupView.changeAddLikeStatus(false);
                            popupView.dismiss();
                        } else {
                            Toast.makeText(_context, R.string.network_disable, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean bIsCache) {
                        if (!bIsCache) {
                            Toast.makeText(_context, R.string.network_disable, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                break;
            }
        }
    }
}
