/*
 * Shows the child entries of one column-tree node (picked by nUID) as a tappable list, where each
 * row carries a prebuilt Intent that onItemClick either launches or handles itself for a few
 * special aliases. A status bar inserted at the top shows the current account and opens a dialog
 * to switch, add or remove the accounts kept in SystemHUB.loginUserList. When a server reply
 * arrives, unpackDataToUI parses its records into a separate tree stored under nUID in
 * SystemHUB.m_activeMenu, rebuilds the list from the column tree and puts those extra items first.
 * parseActiveMenu instead splices the same kind of records straight into the shared column tree.
 * The static targetIntent and the SystemHUB fields are shared by every ListMenu instance.
 */
package com.obriNia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirex.enotree.ENOTree;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;
import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.config.SysConfig;
import com.obriNia.android.system.SysParameter;
import com.obriNia.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListMenu extends BasicActivity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener
{
	public static int TESTID = 0;
	private ListView listView;
	private List<Map<String, Object>> contentList;
	/**
	 * Static, so it is shared by all instances; onCreate clears it and onItemClick sets it to the
	 * tapped row's intent.
	 */
	private static Intent targetIntent;
	private TextView loginUserTxt;
	private Button userSwitchBtn;
	private RadioGroup rg;
	/**
	 * True when addActiveMenu found at least one child item; btn1OnClick hands off to the parent
	 * only while this is false.
	 */
	private boolean activeMenuLoaded = false;
	/**
	 * Index into SystemHUB.loginUserList, used by the confirm and logout buttons of the account
	 * dialog; it starts at 0, so the first account is chosen if no radio button was ticked.
	 */
	private int selectedId = 0;
	/**
	 * Dialog ids for showDialog; onCreateDialog passes any other id to the parent.
	 */
	private final int QUIT_APP = 1;
	private final int SWITCH_ACCT = 2;
	String strPageName = "";

	protected void fillContent()
	{
		activeMenuLoaded = addActiveMenu() ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Cleared here because the field is static and may still hold an intent from an earlier
		// instance.
		targetIntent = null;
		listView = new ListView(this);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(Color.WHITE);
		listView.setDividerHeight(1);
		listView.setBackgroundResource(R.drawable.listmenubackground);
		// The padding follows display density: with SCALEDDENSITY 1.5, 5 * 1.5 = 7.5 is cut to 7
		// px at top and bottom.
		listView.setPadding(0, (int) (5 * SystemHUB.SCALEDDENSITY), 0, (int) (5 * SystemHUB.SCALEDDENSITY));

		// The parent builds the layout around listView, and btn0 and btn1 can only be hidden after
		// this call.
		super.onCreate(savedInstanceState, listView, null);

		btn1.setVisibility(View.GONE);
		btn0.setVisibility(View.GONE);
		// With nUID 0 no adapter is set here, but addActiveMenu below still looks up that node.
		if (nUID != 0)
		{
			ENOTreeNode pnode = SystemHUB.m_colTree.getTreeNode(nUID);
			WebCol col = null;
			if (pnode != null)
				col = (WebCol) pnode.obj;

			// A missing node leaves col null, so the page name falls back to an empty string.
			strPageName = col == null ? "" : col.m_strWCName;
			contentList = getData(pnode);
			ListAdapter listAdapter = new SimpleAdapter(this, contentList, R.layout.menuitem, new String[] { "title" }, new int[] { R.id.text1 });

			listView.setAdapter(listAdapter);
			listView.setTextFilterEnabled(true);
		}
		listView.setLayoutAnimation(SysConfig.getLayoutAnimation(0));
		listView.setOnItemClickListener(this);
		
		// addActiveMenu replaces the adapter set above with a new one built from the same node,
		// and its result decides whether the first show sends a request.
		activeMenuLoaded = addActiveMenu();
		if (activeMenuLoaded)
		{
			// When items exist, no request goes out on first show unless the post-login flag is
			// set; the flag is cleared so only the first such screen after login sends it. With no
			// items, the parent's setting is left as it is.
			isSendReqAtFirstShow = false;
			if (SystemHUB.loginRefreshMenu)
			{
				// 第一次加载完成主界面菜单列表后,如需判断是否请求活动菜单列表
				isSendReqAtFirstShow = true;
				SystemHUB.loginRefreshMenu = false;
			}
		}

		LayoutInflater inflater = getLayoutInflater();
		View userStatusBar = inflater.inflate(R.layout.userstatusbar, null);
		loginUserTxt = (TextView) userStatusBar.findViewById(R.id.TextView02);
		userSwitchBtn = (Button) userStatusBar.findViewById(R.id.Button01);

		userSwitchBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no logged-in account the button goes straight to the login screen;
				// otherwise it opens the account dialog.
				if (SystemHUB.loginUserList.size() < 1)
				{
					Intent intent = SystemHUB.genIntent(SystemHUB.LOGIN, 0, "登录帐号", "", ListMenu.this);
					intent.putExtra(AccountLogin.START_NEW_ACTIVITY, false);
					startActivityForResult(intent, 0);
				}
				else
				{
					showDialog(SWITCH_ACCT);
				}
			}
		});
		if (SystemHUB.loginUserList.size() < 1)
		{
			userSwitchBtn.setText("登录");
		}
		((LinearLayout) findViewById(R.id.LinearLayout01)).addView(userStatusBar, 0);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();		
		
		// The label is reset on each resume because the account list can change while another
		// activity is in front.
		if (SystemHUB.loginUserList.size() > 0)
		{
			userSwitchBtn.setText("切换");
		}
		else
		{
			userSwitchBtn.setText("登录");
		}
		setLoginUserTxt();
	}
	
	/**
	 * Walks from the first child along the brother links, giving each item an intent built with
	 * pnode as its parent node; it returns an empty list, never null, when pnode is null or has no
	 * children.
	 */
	protected List<Map<String, Object>> getData(ENOTreeNode pnode)
	{
		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		ENOTreeNode node = pnode == null ? null : pnode.childNode;
		if (node == null)
			return myData;

		for (; node != null; node = node.brotherNode)
		{
			WebCol webcol = (WebCol) node.obj;

			Intent intent = SystemHUB.genIntent(webcol.m_strPageName, node.nUID, webcol.m_strWCName, webcol.m_strPageParam, this, pnode);
			addItem(myData, node, intent);
		}
		return myData;
	}

	/**
	 * "title" is the key SimpleAdapter binds to R.id.text1, and onItemClick reads "intent" back
	 * out.
	 */
	protected void addItem(List<Map<String, Object>> data, ENOTreeNode node, Intent intent)
	{
		Map<String, Object> temp = new HashMap<String, Object>();
		temp.put("title", ((WebCol) node.obj).m_strWCName);
		temp.put("intent", intent);
		data.add(temp);
	}

	/**
	 * Builds an intent that opens another ListMenu on the given node, passing its uid and display
	 * name as the window title.
	 */
	protected Intent browseIntent(ENOTreeNode node)
	{
		Intent result = new Intent();
		result.setClass(this, ListMenu.class);
		result.putExtra(UID, node.nUID);
		result.putExtra(WIN_TITLE, ((WebCol) node.obj).m_strWCName);
		return result;
	}

	/**
	 * Unlike getData, this passes uid 0 and no parent node to genIntent.
	 */
	protected Intent activityIntent(ENOTreeNode node)
	{
		WebCol webcol = (WebCol) node.obj;
		return SystemHUB.genIntent(webcol.m_strPageName, 0, webcol.m_strWCName, webcol.m_strPageParam, this);
	}

	/**
	 * Looks only at the direct children of the root and matches on display name; it returns the
	 * first match's uid, or -1 when the root is missing or nothing matches.
	 */
	public static int getColIDByCNAlias(String alias)
	{
		int nuid = -1;
		ENOTreeNode node = SystemHUB.m_colTree.getRootNode();
		if (node == null)
			return nuid;
		for (node = node.childNode; node != null; node = node.brotherNode)
		{
			WebCol wc = (WebCol) node.obj;
			if (wc.m_strWCName.equals(alias))
			{
				nuid = node.nUID;
				break;
			}
		}
		return nuid;
	}

	/**
	 * Same search as getColIDByCNAlias, but matches on the page name part of the link.
	 */
	public static int getColIDByENAlias(String alias)
	{
		int nuid = -1;
		ENOTreeNode node = SystemHUB.m_colTree.getRootNode();
		if (node == null)
			return nuid;
		for (node = node.childNode; node != null; node = node.brotherNode)
		{
			WebCol wc = (WebCol) node.obj;
			if (wc.m_strPageName.equals(alias))
			{
				nuid = node.nUID;
				break;
			}
		}
		return nuid;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The row map comes from addItem, so its "intent" entry holds the Intent built in getData.
		targetIntent = (Intent) ((Map<String, Object>) listView.getItemAtPosition(position)).get("intent");
		// An "exit" extra set to true asks to quit instead of launching anything.
		boolean isExitApp = targetIntent.getExtras().getBoolean("exit", false);
		if (isExitApp)
		{
			showDialog(QUIT_APP);
		}
		else if("bbxx".equals(targetIntent.getStringExtra(ALIAS)))
		{
			// The "bbxx" alias shows the installed version from system parameters instead of
			// starting an activity.
			showMessage("当前版本号:"+SystemHUB.getParameter().getRecord(SysParameter.CONT_VERSION));
		}		
		else if("mainurl".equals(targetIntent.getStringExtra(ALIAS)))
		{
			// The "mainurl" alias opens a fixed web page through ACTION_VIEW.
			Uri uri = Uri.parse("http://www.securities.example/webd/gx_other/mstock/index.htm");  
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
			startActivity(intent); 
		}
		else if("update".equals(targetIntent.getStringExtra(ALIAS)))
		{
			try
			{
				// The strings must compare exactly equal (compareTo 0) to count as up to date; in
				// any other case the update address is opened, or a fixed download address when
				// the configured path is null or empty.
				if(GuosenLogon.lastVer.compareTo(SystemHUB.getParameter().getRecord(SysParameter.CONT_VERSION)) == 0 )
				{
					showMessage("您已是最新版本！");
					return;
				}
				
				String uppath = SysConfig.getUpdatePath();
				if(uppath == null || uppath.equals(""))
					uppath = "http://www3.securities.example/soft/androidApp.apk";
					
				Intent updateIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(uppath));
				startActivity(updateIntent);
			}
			catch(Exception e)
			{
				// Any exception in this block shows a failure message and then falls back to
				// launching the row's own intent.
				showMessage("打开升级网址失败！");
				startActivity(targetIntent);
			}
		}
		else
			startActivity(targetIntent);
	}

	/**
	 * Reads each record as column 0 uid, 1 parent uid, 2 name, 3 link, 4 image, 5 property into a
	 * new tree with root uid -1, and stores it under nUID. On an error or zero records it returns
	 * early, so any tree stored earlier for nUID stays in place.
	 */
	public void parseActiveMenu2(byte[] data)
	{
		TCRS rs = new TCRS(data);

		if (rs.IsError())
			return ;
		
		if (rs.getRecords() <= 0)
			return ;
		
		ENOTree activeMenu = new ENOTree();

		ENOTreeNode node = activeMenu.getRootNode();

		node.nUID = -1;

		while (!rs.IsEof())
		{
			WebCol wc = new WebCol();

			int uid = rs.getInt(0);

			int nPID = rs.getInt(1);

			wc.m_strWCName = rs.toString(2);

			String link = rs.toString(3);

			int index = link.indexOf("?");

			// The link is split at its first '?': "page?a=1" gives page "page" and param "a=1",
			// and a link with no '?' gives the whole link and an empty param.
			wc.m_strPageName = (index == -1) ? link : link.substring(0, index);

			wc.m_strPageParam = (index == -1) ? "" : link.substring(index + 1);

			wc.m_menuImg = rs.toString(4);

			wc.m_nProperty = rs.getShortInt(5);

			activeMenu.InsertObject(uid, nPID, wc);
			rs.moveNext();
		}
		activeMenu.BuildTree(null);
		// Replaces any tree stored earlier for this nUID.
		SystemHUB.m_activeMenu.put(nUID, activeMenu);
	}
	
	/**
	 * Splices the records into the shared column tree under node nUID. It first deletes that
	 * node's children that have bit 0x100 set, which is the bit this method sets on every row it
	 * inserts, so a new reply replaces the last one instead of adding to it.
	 */
	public void parseActiveMenu(byte[] data)
	{
		ENOTree aColTree = SystemHUB.m_colTree;
		ENOTreeNode aNode = aColTree.getTreeNode(nUID);
		if (aNode == null)
			return;

		int aIndex = -1;

		int aNodeUID = aNode.nUID;

		// Offsetting record uids keeps them clear of existing ones: with a max uid of 40 the
		// offset is 42, so record uid 3 becomes 45 and parent 1 becomes 43.
		int aMaxUID = aColTree.GetMaxUid() + 2;

		// delete all active menu
		WebCol aWebcol = (WebCol) aNode.obj;

		// Sets bit 0x1000 on the parent node's property before its children are changed.
		aWebcol.m_nProperty |= 0x1000;

		aNode = aNode.childNode;

		while (aNode != null)
		{
			WebCol aWebcol1 = (WebCol) aNode.obj;

			if ((aWebcol1.m_nProperty & 0x100) == 0x100)
			{
				// The position and the next sibling are read before the delete so the walk can go
				// on after this node is removed.
				int aPos = aColTree.IndexOf(aNode.nUID);

				aNode = aNode.brotherNode;

				aColTree.DeleteTreeNode(aPos);

				continue;
			}

			// Keeps the position of the first child that survives, so new top-level rows are
			// inserted ahead of it.
			if (aIndex < 0)
			{
				aIndex = aColTree.IndexOf(aNode.nUID);
			}

			aNode = aNode.brotherNode;
		}

		// With no surviving children, insertion falls back to the parent node's own position.
		if (aIndex == -1)
		{
			aIndex = aColTree.IndexOf(aNodeUID);
		}

		// insert active menu

		TCRS rs = new TCRS(data);

		if (!rs.IsError() && rs.getRecords() > 0)
		{
			rs.moveFirst();

			while (!rs.IsEof())
			{
				WebCol aWebcol1 = new WebCol();

				int aUID = rs.getInt(0);

				int aPUID = rs.getInt(1);

				aWebcol1.m_strWCName = rs.toString(2);
				System.out.println(aUID + "  " + aPUID + "  " + rs.toString(2));

				String link = rs.toString(3);

				int index = link.indexOf("?");

				aWebcol1.m_strPageName = (index == -1) ? link : link.substring(0, index);

				aWebcol1.m_strPageParam = (index == -1) ? "" : link.substring(index + 1);

				aWebcol1.m_menuImg = rs.toString(4);

				int property = rs.getShortInt(5);

				property |= 0x100;

				aWebcol1.m_nProperty = property;

				aUID += aMaxUID;

				// A negative parent uid marks a top-level row: it goes under the nUID node at
				// aIndex, while other rows attach to their offset parent through the insert that
				// takes no position.
				if (aPUID < 0)
				{
					aPUID = aNodeUID;
					aColTree.InsertObject(aIndex, aUID, aPUID, aWebcol1);
				}
				else
				{
					aPUID += aMaxUID;
					aColTree.InsertObject(aUID, aPUID, aWebcol1);
				}

				// Moving the index up keeps later top-level rows in record order after the one
				// just inserted.
				if (aIndex >= 0)
					aIndex++;

				rs.moveNext();
			}
		}

		// Rebuilds the tree links after the deletes and inserts.
		aColTree.BuildTree(null);
	}

	/**
	 * Puts the items of the tree stored for nUID ahead of the current list. It returns true
	 * whenever such a tree exists, even if the tree yields no items.
	 */
	protected boolean addActiveMenu2()
	{
		boolean flag = false;
		Integer winid = nUID;
		ENOTree activeMenu = SystemHUB.m_activeMenu.get(winid);
		if( activeMenu!= null)
		{
			List<Map<String, Object>> active = getData(activeMenu.getRootNode());
			if(active!=null)
			{
				if( contentList == null )
					contentList = active;
				else
				{
					active.addAll(contentList);
					contentList = active;
				}
				ListAdapter listAdapter = new SimpleAdapter(this, contentList, R.layout.menuitem, new String[] { "title" }, new int[] { R.id.text1 });
				listView.setAdapter(listAdapter);
			}
			flag = true;
		}
		return flag;
	}
	
	/**
	 * getData always returns a list, so contentList and the adapter are always replaced here; the
	 * result is true only when there is at least one item.
	 */
	protected boolean addActiveMenu()
	{
		boolean flag = false;
		List<Map<String, Object>> active = getData(SystemHUB.m_colTree.getTreeNode(nUID));
		if(active != null)
		{
			contentList = active;
			ListAdapter listAdapter = new SimpleAdapter(this, contentList, R.layout.menuitem, new String[] { "title" }, new int[] { R.id.text1 });
			listView.setAdapter(listAdapter);
			flag = active.size() >= 1;
		}
		return flag;
	}

	/**
	 * The order matters: the parse stores the tree, addActiveMenu resets contentList to the
	 * column-tree items, and addActiveMenu2 then puts the new items first. Without the reset, each
	 * reply would be added on top of the items from earlier replies.
	 */
	protected void unpackDataToUI(TCRS rs, boolean errorFlag)
	{
		parseActiveMenu2(rs.getData());
		addActiveMenu();
		addActiveMenu2();
	}
	
	protected void onChoiceItemClick(int which)
	{
		selectedId = which;
	}
	
	/**
	 * Empties and refills rg, which must already exist. Each button is added at index 0, so
	 * buttons appear in reverse order of the info array; when info is null the group is returned
	 * empty.
	 */
	protected View genUserListView()
    {
		rg.removeAllViews();
		CharSequence[] info = SystemHUB.getLoginUsersInfo();
		if(info == null)
			return rg;
		
		for(int i = 0; i < info.length; i++)
    	{
			RadioButton radiobutton = new RadioButton(this);
			radiobutton.setText(info[i]);
			LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rg.addView(radiobutton, 0, layoutParams);
        }
    	
    	return rg;
    }
	
	protected void btn1OnClick()
    {
		// 菜单项未加载时才交给父类处理
		if (!activeMenuLoaded)
			super.btn1OnClick();
    }
	
	/**
	 * Finds the index of the checked button by matching its text against the info array; if labels
	 * repeat the last match wins, and with no match selectedId is left unchanged.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		RadioButton rb = (RadioButton) group.findViewById(checkedId);
        CharSequence item = rb.getText();
        CharSequence[] info = SystemHUB.getLoginUsersInfo();
        
        for(int i = 0; i < info.length; i++)
        {
        	if(info[i].equals(item))
        		selectedId = i;
        }
    }

	/**
	 * Shows "name(code)"; the text is left as it is when there is no current account.
	 */
	protected void setLoginUserTxt()
	{
		if (SystemHUB.curAccount != null)
		{
			loginUserTxt.setText(SystemHUB.curAccount.ClientName + "(" + SystemHUB.curAccount.ClientCode + ")");
		}
	}

	protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
	        case QUIT_APP:	        	
	        	dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.error)
	            .setMessage(R.string.exit_app)
	            .setPositiveButton(R.string.btn_Confirm, new DialogInterface.OnClickListener()
	                    {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                	SystemHUB.exitApp();
                        finish();
	                }
	            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
	                    {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    /* User clicked Cancel */
	                }
	            }).create();
	        	break;
	        case SWITCH_ACCT:        	
	        	// rg must be created before genUserListView runs, because that method fills it.
	        	rg = new RadioGroup(this);
	        	rg.setOnCheckedChangeListener(this);
	        	dialog = new AlertDialog.Builder(this)
	            .setTitle("请选择帐号")
	            .setView(genUserListView())
	            .setPositiveButton("确定", new DialogInterface.OnClickListener()
	            {
	                public void onClick (DialogInterface dialog, int which)
	                {
	                	// Copies the chosen login into the current account object instead of
	                	// replacing the reference.
	                	SystemHUB.curAccount.copy(SystemHUB.loginUserList.get(selectedId));
	        	    	setLoginUserTxt();
	                }
	            }).setNeutralButton("新登录", new DialogInterface.OnClickListener()
		           	{
		                public void onClick(DialogInterface dialog, int which)
		                {
	                		Intent intent = SystemHUB.genIntent(SystemHUB.LOGIN, 0, "登录帐号", "", ListMenu.this);
		        			intent.putExtra(AccountLogin.START_NEW_ACTIVITY, false);
		        			startActivityForResult(intent, 0);
		                }
		            }).setNegativeButton("注销", new DialogInterface.OnClickListener()
		           	{
		                public void onClick(DialogInterface dialog, int which)
		                {
		        			// Logging out is refused while only one account is left; otherwise the
		        			// selected entry is removed and the selection resets to the first
		        			// account.
		        			if (SystemHUB.loginUserList.size() == 1)
		        			{
		        				Toast.makeText(ListMenu.this, R.string.unregister_warm, Toast.LENGTH_SHORT).show();
		        			}
		        			else
		        			{
		        				SystemHUB.loginUserList.remove(selectedId);
		        				selectedId = 0;
		        				
		        				if (SystemHUB.loginUserList.size() < 1)
		        				{
		        					userSwitchBtn.setText("登录");
		        				}
			        	        setLoginUserTxt();	        	            
		        	        }
		                }
		            }).create();        	
	        	break;
	        default:
	        	dialog = super.onCreateDialog(id);
	        	break;
        }
        return dialog;
    }

	/**
	 * Calls genUserListView before each display of the account dialog, refilling rg with the
	 * current accounts.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch(id)
        {
	        case SWITCH_ACCT:        	
	        	((AlertDialog) dialog).setView(genUserListView());
	        	break;
	        default:
	        	break;
	    }
	    super.onPrepareDialog(id, dialog);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		// On the root menu (nUID -1) Back asks to quit instead of closing the screen; other keys
		// and other menus go to the parent.
		if( nUID == -1 )
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					showDialog(QUIT_APP);
					return flag;
			}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void btn3OnClick()
	{
		// On the root menu this button also asks to quit.
		if( nUID == -1 )
			showDialog(QUIT_APP);
		else
			super.btn3OnClick();
	}
}
