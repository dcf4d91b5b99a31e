/*
 * Shows the signed-in user's family members in a grid. The grid starts with one placeholder cell
 * per relation label from a string array, and the user can add, accept, rename or remove members
 * from it. processLogic builds the label-to-index map and the adapter, then asks
 * AccountDeviceRequests for the family list. Replies come back as messages to handleMsg, which
 * fills placeholders or appends extra rows and refreshes the adapter. Row clicks store the target
 * row in selectedPosition before sending a request; handleMsg reads it and resets it to -1, so a
 * second click before the reply overwrites the first.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.CloudDialog.ClickCallback;
import com.garrevan.base.core.CloudDialog.MessageDialog;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.Family;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.view.adapter.BaseRecyclerAdapter;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Indexes into the family_oper_menu array, matched against the tapped item position in
	 * showOperationMenu.
	 */
	private static final int ACTION_REMARK = 0;
	private static final int ACTION_DELETE = 1;
	private ImageButton addButton;
	private RecyclerView familyContainer;
	/**
	 * Labels from R.array.family_labels. Their count is the number of fixed placeholder rows at
	 * the head of the adapter list, and row 0 holds the current user.
	 */
	private String[] relationLabels;
	/**
	 * Maps each label text to its position, so a member whose relationName equals a label can be
	 * placed into that placeholder. If a label appears twice, the later index wins because put
	 * overwrites.
	 */
	private HashMap<String, Integer> labelIndexMap;
	private FamilyAdapter familyAdapter;
	private CloudDialog operationDialog;
	private CloudDialog editDialog;
	private CloudDialog progressDialog;
	/**
	 * Text confirmed in the remark dialog most recently.
	 */
	private String editedRelationName;
	/**
	 * Adapter index of the row an in-flight operation targets, or -1 when there is none.
	 */
	private int selectedPosition = -1;

	@Override
	protected void findViewById() {
		super.findViewById();
		addButton = (ImageButton) findViewById(R.id.btn_fun1);
		familyContainer = (RecyclerView) findViewById(R.id.family_container);
	}

	@Override
	protected void handleMsg(Message msg) {
		// Labels, map and adapter are only created in processLogic, so messages that arrive before
		// it has run are dropped.
		if (relationLabels ==null) {
			return;
		}
		switch (msg.what) {
		case 3037:
			if (selectedPosition == -1) {
				return;
			}
			// Rows below relationLabels.length are fixed placeholders, so clearing uid turns them
			// back into empty dashed cells without shifting the grid. Later rows are appended
			// extras and are removed outright. With 6 labels, selecting row 3 empties it, while
			// selecting row 7 deletes it.
			if (selectedPosition < relationLabels.length) {
				Family family = familyAdapter.getFamilies().get(selectedPosition);
				family.setUid(null);
				familyAdapter.notifyItemChanged(selectedPosition);
			} else {
				familyAdapter.getFamilies().remove(selectedPosition);
				familyAdapter.notifyItemRemoved(selectedPosition);
			}
			selectedPosition = -1;
			break;
		case 3039:
			List<Family> families = (List<Family>) msg.obj;
			if(families!=null) {
				List<Family> list = familyAdapter.getFamilies();
				// Rebuilds from scratch: clear, recreate the placeholders (which re-reads the
				// current user into row 0), then merge the fetched members.
				list.clear();
				familyAdapter.initItems();
				for (int i = 0; i < families.size(); i++) {
					Family family = families.get(i);
					Integer index =labelIndexMap.get(family.getRelationName());
					// 向指定索引赋值，并显示
					if (index != null && index > 0 && "2".equals(family.getStatus())) {
						// Only members with status "2" whose relation matches a label other than
						// row 0 go into a placeholder. If an earlier member already filled it,
						// this one is appended instead. For example, two members both labelled
						// labels[2]: the first fills row 2 and the second lands after the
						// placeholders.
						Family placeHolder = list.get(index);
						if (placeHolder.getUid() != null) {
							if (TextUtils.isEmpty(family.getRelationName())) {
								family.setRelationName(getString(R.string.remark_relation));
							}
							list.add(family);
						} else {
							placeHolder.setUid(family.getUid());
							placeHolder.setAvatar(family.getAvatar());
							placeHolder.setNickname(family.getNickname());
							placeHolder.setStatus(family.getStatus());
						}
					} else {
						// Members with an unknown relation, the row-0 label or a status other than
						// "2" are appended, with a blank relation shown as the remark label.
						if (TextUtils.isEmpty(family.getRelationName())) {
							family.setRelationName(getString(R.string.remark_relation));
						}
						list.add(family);
					}
				}
				familyAdapter.notifyDataSetChanged();
			}
			break;
		case 3043:
			// Only re-requests the list; the result arrives later and is merged by the
			// list-rebuild case above.
			AccountDeviceRequests.getFamilyList();
			break;
		case 3045:
			if (selectedPosition == -1) {
				return;
			}
			// If the accepted member's relation matches a placeholder label past row 0, the
			// member's data moves into that placeholder and its own row is removed. Otherwise the
			// row is just marked "2" in place.
			Family family = familyAdapter.getFamilies().get(selectedPosition);
			Integer index = labelIndexMap.get(family.getRelationName());
			// 更新label名称
			if (index != null && index > 0) {
				Family labelFamily = familyAdapter.getFamilies().get(index);
				labelFamily.setUid(family.getUid());
				labelFamily.setNickname(family.getNickname());
				labelFamily.setAvatar(family.getAvatar());
				labelFamily.setStatus("2");
				familyAdapter.notifyItemChanged(index);
				// 删除当前位置数据
				familyAdapter.getFamilies().remove(selectedPosition);
				familyAdapter.notifyItemRemoved(selectedPosition);
			} else {
				family.setStatus("2");
				familyAdapter.notifyItemChanged(selectedPosition);
			}
			// 同意分享，将所有分享设备状态统一设为同意状态
			List<Msg> messages = MsgParser.getMsgsByUid(family.getUid());
			for (int i = 0; i < messages.size(); i++) {
				MsgParser.updateMsg(messages.get(i).getId(), new String[] { "DEVICE" }, new String[] { "2" });
			}
			selectedPosition = -1;
			// The progress dialog opened before the accept request is dismissed after a 500 ms
			// delay.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getSavedLanguage();
				}
			}, 500);
			break;
		case 3046:
			// msg.obj must be a String here, because it is cast directly for the toast.
			getSavedLanguage();
			CommonUtils.showShortToast((String) msg.obj);
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_family);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_fun1) {
			// Opens the add page with no "nickName" extra, unlike taps on empty placeholder cells,
			// which pass their label.
			Intent intent = AppPages.createIntent("app_me_add_family");
			startActivity(intent);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		addButton.setImageResource(R.drawable.ic_add);
		addButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.my_family);
		// Labels must be loaded before FamilyAdapter is built, because its constructor iterates
		// them in initItems.
		relationLabels = getResources().getStringArray(R.array.family_labels);
		labelIndexMap = new HashMap<>();
		for (int i = 0; i < relationLabels.length;i++) {
			labelIndexMap.put(relationLabels[i], i);
		}
		familyAdapter = new FamilyAdapter(this);
		familyContainer.setAdapter(familyAdapter);
		GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// The first six positions each take one of two columns; later rows span the full
				// width. Positions 0–5 form three rows of two and position 6 starts a full-width
				// row. The binding and decoration code use the same 6.
				if (position < 6) {
					return 1;
				} else {
					return 2;
				}
			}
		});
		familyContainer.setLayoutManager(layoutManager);
		familyContainer.addItemDecoration(new SpacesItemDecoration(16));
		AccountDeviceRequests.getFamilyList();
	}

	@Override
	protected void setListener() {
		addButton.setOnClickListener(this);
	}

	public void showRemarkDialog(final Family family, final String relation) {
		// The relation argument is the dialog title. If the member's current relationName equals
		// it, the field starts empty instead of repeating the title. Input is capped at 6
		// characters on one line.
		editDialog = DialogFactory.createDialog(this, 6);
		editDialog.setTitle(relation);
		String remark = family.getRelationName();
		// relationName must be non-null, since equals is called on it.
		editDialog.setContent(remark.equals(relation) ? "" : remark);
		((MessageDialog) editDialog).setMaxLength(6);
		((MessageDialog) editDialog).getEditText().setSingleLine(true);
		CommonUtils.addDecimalFilter(((MessageDialog) editDialog).getEditText(), 0);
		editDialog.show();
		editDialog.setConfirmButton(null, new ClickCallback() {

			@Override
			public void onAction() {
				editedRelationName = ((MessageDialog) editDialog).getEditText().getText().toString();
				// Sends modFamilyMember only when the text changed; the local list is not edited
				// here.
				if (!editedRelationName.equals(family.getRelationName())) {
					AccountDeviceRequests.modFamilyMember(family.getUid(), editedRelationName);
				}
			}
		});
	}

	/**
	 * uid, status and relationName are required and throw JSONException if absent. avatar and
	 * nickname use optString and become empty strings when missing. A blank relation is replaced
	 * by the remark label.
	 */
	private void parseFamily(JSONObject json,List<Family> list) throws JSONException {
		Family family = new Family();
		family.setUid(json.getString("uid"));
		family.setAvatar(json.optString("avatar"));
		family.setNickname(json.optString("nickname"));
		family.setStatus(json.getString("status"));
		String remark = json.getString("relationName");
		family.setRelationName(TextUtils.isEmpty(remark) ? getString(R.string.remark_relation) :remark );
		list.add(family);
	}

	private void showProgress(String tip) {
		// Replaces the stored reference, so getSavedLanguage dismisses only the most recently
		// shown progress dialog.
		progressDialog = DialogFactory.createDialog(this);
		progressDialog.setTitle(tip);
		progressDialog.show();
	}

	private void showOperationMenu(final Family family) {
		final String[] menu = getResources().getStringArray(R.array.family_oper_menu);
		operationDialog = DialogFactory.createDialog(this, 3);
		operationDialog.setTitle(R.string.family_relation);
		operationDialog.show();
		operationDialog.setItems(menu);
		// Item positions map to the ACTION constants. The menu is dismissed after any tap,
		// including positions that match neither constant.
		operationDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case ACTION_REMARK:
					showRemarkDialog(family, menu[ACTION_REMARK]);
					break;
				case ACTION_DELETE:
					showDeleteDialog(family, menu[ACTION_DELETE]);
					break;
				}
				operationDialog.dismiss();
			}
		});
	}

	public void showDeleteDialog(final Family family, String fun) {
		editDialog = DialogFactory.createDialog(this, 1);
		editDialog.setTitle(fun);
		editDialog.setContent(getString(R.string.del_family, family.getNickname()));
		editDialog.show();
		// Confirming sends deleteFamily for the uid; the adapter list is left untouched here and
		// changes only when a reply reaches handleMsg.
		editDialog.setConfirmButton(null, new ClickCallback() {

			@Override
			public void onAction() {
				AccountDeviceRequests.deleteFamily(family.getUid());
			}
		});
	}


	/**
	 * Uses the inherited data list. Its first relationLabels.length entries are placeholders and
	 * any later entries are extra members.
	 */
	private class FamilyAdapter extends BaseRecyclerAdapter<Family> {

		private Context context;

		public FamilyAdapter(Context context) {
			this.context = context;
			initItems();
		}

		/**
		 * Returns the backing list itself; callers mutate it directly and must then notify the
		 * adapter.
		 */
		public List<Family> getFamilies() {
			return data;
		} 

		/**
		 * Appends rather than replaces, so callers clear the list first. Row 0 gets the current
		 * user's nickname (or login name when that is empty), avatar and openId; the non-null uid
		 * makes it render as a filled cell.
		 */
		public void initItems() {
			for (int i = 0; i < relationLabels.length; i++) {
				Family placeholder = new Family();
				placeholder.setRelationName(relationLabels[i]);
				if (i == 0) {
					// UserSession.currentUser must be set before this runs.
					User user = UserSession.currentUser;
					String name = TextUtils.isEmpty(user.getNickname()) 
							? user.getLoginName() : user.getNickname();
					placeholder.setNickname(name);
					placeholder.setAvatar(user.getAvatar() );
					placeholder.setUid(user.getOpenId());
				}
				data.add(placeholder);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context)
					.inflate(R.layout.layout_family_item,null,false);
			return new FamilyHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position, final Family family) {
			FamilyHolder viewHolder = (FamilyHolder) holder;
			// A null uid marks an empty placeholder: a dashed cell showing its label that opens
			// the add page with the label passed as "nickName".
			if (family.getUid() == null) {
				viewHolder.headPhoto.setVisibility(View.GONE);
				viewHolder.labelName.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.GONE);
				viewHolder.requestFlag.setVisibility(View.GONE);
				viewHolder.emptyLabel.setVisibility(View.VISIBLE);
				viewHolder.emptyLabel.setText(family.getRelationName());
				viewHolder.rootView.setBackground(getResources().getDrawable(R.drawable.dash_gap_bg));
				// Listeners are reset on every bind because recycled holders keep the ones set for
				// earlier rows.
				viewHolder.rootView.setOnLongClickListener(null);
				viewHolder.confirmButton.setVisibility(View.GONE);
				viewHolder.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = AppPages.createIntent("app_me_add_family");
						intent.putExtra("nickName", family.getRelationName());
						startActivity(intent);
					}

				});
			} else {
				viewHolder.headPhoto.setVisibility(View.VISIBLE);
				viewHolder.labelName.setVisibility(View.VISIBLE);
				viewHolder.nickName.setVisibility(View.VISIBLE);
				viewHolder.emptyLabel.setVisibility(View.GONE);
				// Grid cells (first six positions) and full-width rows use different backgrounds.
				if (position < 6) {
					viewHolder.rootView.setBackground(getResources().getDrawable(R.drawable.scence_item_bg));
				} else {
					viewHolder.rootView.setBackground(getResources().getDrawable(R.drawable.scence_item_bg2));
				}
				viewHolder.labelName.setText(family.getRelationName());
				viewHolder.nickName.setText(family.getNickname());
				// Status "0" shows the request flag and status "1" shows the accept button; any
				// other status hides both.
				if ("0".equals(family.getStatus())) {
					viewHolder.requestFlag.setVisibility(View.VISIBLE);
					viewHolder.confirmButton.setVisibility(View.GONE);
				} else if ("1".equals(family.getStatus())) {
					viewHolder.requestFlag.setVisibility(View.GONE);
					viewHolder.confirmButton.setVisibility(View.VISIBLE);
					viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(!NetworkUtils.isNetworkAvailable(context)) {
								CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
							} else if(!RalvitraSDK.getMessageManager().isServerConnected()) {
								CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
							} else {
								// Looks up the current index at click time instead of using the
								// bound position, because removals may have shifted rows since
								// binding.
								selectedPosition = indexOfFamily(family);
								showProgress(getResources().getString(R.string.operating));
								AccountDeviceRequests.shareFamilyDevice(family.getUid(), "2");
							}
						}
					});
				} else {
					viewHolder.confirmButton.setVisibility(View.GONE);
					viewHolder.requestFlag.setVisibility(View.GONE);
				}
				String avatar = family.getAvatar();
				if (TextUtils.isEmpty(avatar)) {
					viewHolder.headPhoto.setImageResource(R.drawable.me_ic_login);
				} else {
					ImageLoader.load(avatar, viewHolder.headPhoto);
				}
				// Only rows after the user's own row 0 with status "2" respond: long-press opens
				// the menu and tap opens the detail page. All other rows get their click listeners
				// cleared.
				if (position > 0 && "2".equals(family.getStatus())) {
					viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							selectedPosition = indexOfFamily(family);
							showOperationMenu(family);
							return true;
						}
					});
					viewHolder.rootView.setOnClickListener( new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = AppPages.createIntent("app_me_family_detail");
							intent.putExtra("fuid", family.getUid());
							intent.putExtra("nickName", family.getNickname());
							intent.putExtra("avatar", family.getAvatar());
							startActivity(intent);
						}
					});
					// Tapping the label opens the remark dialog only while the label is still the
					// generic remark text.
					if(getString(R.string.remark_relation).equals(family.getRelationName())) {
						viewHolder.labelName.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								selectedPosition = indexOfFamily(family);
								showRemarkDialog(family, getString(R.string.remark_relation));
							}
						});
					} else {
						viewHolder.labelName.setOnClickListener(null);
					}
				} else {
					viewHolder.rootView.setOnLongClickListener(null);
					viewHolder.rootView.setOnClickListener(null);
				}
			}
		}
		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, Family item,List<Object> payloads) {
			// With a payload, only the label text is rebound and the rest of the row is left as
			// is.
			if (payloads.isEmpty()) {
				onBindItemViewHolder(holder, position, item);
			} else {
				FamilyHolder viewHolder = (FamilyHolder) holder;
				viewHolder.labelName.setText(item.getRelationName()); // 只刷新部分数据
			}
		}
		/**
		 * Caches the row's child views so binding does not look them up again.
		 */
		private class FamilyHolder extends BaseRecyclerAdapter<Family>.Holder {
			View confirmButton;
			View rootView;
			ImageView headPhoto;
			TextView labelName;
			TextView nickName;
			TextView requestFlag;
			TextView emptyLabel;
			public FamilyHolder(View itemView) {
				super(itemView);
				rootView = itemView;
				headPhoto = (ImageView) itemView.findViewById(R.id.head_photo);
				labelName = (TextView) itemView.findViewById(R.id.label_name);
				nickName = (TextView) itemView.findViewById(R.id.nick_name);
				requestFlag = (TextView) itemView.findViewById(R.id.request_flag);
				emptyLabel = (TextView) itemView.findViewById(R.id.label_empty);
				confirmButton = itemView.findViewById(R.id.btn_confirm);
			}
		}
	}
	/**
	 * Matches by reference identity, not equals, and returns -1 when absent. An object captured by
	 * a listener before a list rebuild is not found, because the rebuild recreates every
	 * placeholder.
	 */
	private int indexOfFamily(Family family) {
		List<Family> list = familyAdapter.getFamilies();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == family) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Dismisses and clears the current progress dialog; with none shown it does nothing.
	 */
	private void getSavedLanguage() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * Adds spacing on all sides of each item, extra top space where the full-width rows begin, and
	 * a divider under those rows.
	 */
	public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

		private int spacing;
		private Drawable dividerDrawable;
		public SpacesItemDecoration(int space) {
			this.spacing = space;
			dividerDrawable = getResources().getDrawable(R.drawable.divider_horizontal);
		}

		public void drawDivider(Canvas c, RecyclerView parent, RecyclerView.State state) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				// i is the index among the currently attached child views, not the adapter
				// position. With spacing 16, child bottom 400 and margin 0, top is 416, or 432 for
				// child 5, and bottom is top plus the drawable's intrinsic height.
				if (i >= 5) {
					final View child = parent.getChildAt(i);
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
							.getLayoutParams();
					final int top = child.getBottom() + params.bottomMargin+ spacing;
					final int rachTop = i == 5 ? top + spacing : top;
					final int bottom = rachTop + dividerDrawable.getIntrinsicHeight();
					dividerDrawable.setBounds(left, rachTop, right, bottom);
					dividerDrawable.draw(c);
				}
			}
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			final int position = parent.getChildAdapterPosition(view);
			outRect.left = this.spacing;
			outRect.right = this.spacing;
			outRect.bottom = this.spacing;
			// Position 6, the first full-width row, gets double top spacing (32 px with spacing
			// 16) to separate it from the grid.
			if (position == 6) {
				outRect.top = this.spacing * 2;
			} else {
				outRect.top = this.spacing;
			}
		}
		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			// Dividers are drawn only when more than six children are attached.
			if (parent.getChildCount() > 6) {
				drawDivider(c, parent, state);
			}
		}
	}
}
