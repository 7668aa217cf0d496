/*
 * Builds the list of question and answer pairs for the help screen from string resources looked up
 * by name. It first picks a manufacturer, model or default key prefix. One shared instance holds
 * the list, and loadItems clears and refills it in place, so every holder of the list sees the
 * latest load.
 */
package com.galtenor.kxqp.user;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.guideline.model.ManufacturerInfo;
import com.galtenor.kxqp.guideline.model.ModelUtils;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助数据管理
 *
 */
class HelpDataManager
{
	/**
	 * Shared with readers by reference; loadItems replaces its contents without creating a new
	 * list.
	 */
	public List<MessageInfo> helpItems = new ArrayList();
	private String logTag = "HelpData";
	private static HelpDataManager instance;
	
	private HelpDataManager(Context context) {
	}
	
	public static synchronized HelpDataManager getInstance(Context c) {
		if (instance == null) {
			instance = new HelpDataManager(c);
		}
		return instance;
	}
	
	public void loadItems(Context context)
	{
		helpItems.clear();
		
		String question_key_pre = "about_vip_question_";
		String ask_key_pre = "about_vip_ask_";

		// Manufacturer keys win when <manufacturer>_about_vip_question_1 has text. Otherwise model
		// keys are tried, and if those have none the plain prefixes stay.
		String manufacturerName = ManufacturerInfo.getManufacturer(context) + "_";
		String manufacturerString = DeviceViewHelper.getString(context, manufacturerName + "about_vip_question_1");
		Log.v(logTag, manufacturerName + " string:" + manufacturerString);
		if (!TextUtils.isEmpty(manufacturerString)) {
			question_key_pre = manufacturerName + "about_vip_question_";
			ask_key_pre = manufacturerName + "about_vip_ask_";
		} else {
			String currentModel = ModelUtils.getCurrentModel(context);
			// A model named Mi 9 becomes the prefix mi_9_.
			currentModel = currentModel.toLowerCase();
			currentModel = currentModel.replace(" ", "_");
			currentModel += "_";

			manufacturerString = DeviceViewHelper.getString(context, currentModel + "about_vip_question_1");
			if (!TextUtils.isEmpty(manufacturerString)) {
				question_key_pre = currentModel + "about_vip_question_";
				ask_key_pre = currentModel + "about_vip_ask_";
			}
		}

		int showCheckCodeId = GlobalConfigManager.getShowCheckCodeId(context);
		int accountCheckCodeId = GlobalConfigManager.getAccountCheckCodeId(context);

		// Numbers are read from 1 upward until a question key has no resource, so the numbering
		// must have no gaps.
		for (int i = 1; i > 0; i++)
		{
			String key = question_key_pre + i;
			int stringId = context.getResources().getIdentifier(key,
					"string", context.getPackageName());
			if (stringId > 0) {
				MessageInfo item = new MessageInfo();
				String itemTitle = context.getString(stringId);
				item.setTitle(itemTitle);
				// String.isEmpty needs API 9, hence the version check.
				if (Build.VERSION.SDK_INT >= 9) {
                    if(itemTitle.isEmpty()){
                        continue;
                    }
                }
				String askKey = ask_key_pre + i;
				int askId = context.getResources().getIdentifier(
						askKey, "string", context.getPackageName());
				if (askId > 0){
					if(i == 3){
						if(showCheckCodeId == 0 || accountCheckCodeId != -1){
							// This is string joining, not arithmetic: for question 3 it looks up
							// the chosen prefix followed by 333.
							String askKeyNew = ask_key_pre + i + i + i;
							int askIdNew = context.getResources().getIdentifier(
									askKeyNew, "string", context.getPackageName());
							if(askIdNew != 0){
								//设置第三个问题的特殊答案
								askId = askIdNew;
							}
						}
					}
					item.setContent(context.getString(askId));
				}
				
				// Questions without answer text are left out.
				if ((item.getContent().toString().length() <= 0) || ("".equals(item.getContent().toString())) || (item.getContent().toString() == null)) {
					continue;
				}
				helpItems.add(item);
			}else{
				break;
			}
		}
	}
}
