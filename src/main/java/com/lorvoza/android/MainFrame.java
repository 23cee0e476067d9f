/*
 * Shows a grid of menu items and runs the chosen item's page, using a menu tree kept in
 * SystemHUB.m_colTree. onCreate sizes and wires the grid, then calls readData, which passes the
 * stored menu bytes through parseRequestData to parseResponse to rebuild that tree. A grid click
 * passes the clicked view's tree-node id to gridItemReact, which looks the node up in the same
 * tree. The back key, btn3 and a "queryexit" menu page all open the same quit confirmation dialog.
 */
package com.lorvoza.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talvirex.enotree.ENOTree;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.BasicActivity;
import com.lorvoza.android.utils.ImageAdapter;

public class MainFrame extends BasicActivity {
	public GridView mGridview;
	
	@Override
	public void btn3OnClick()
	{
		this.showDialog(QUIT_APP);
	}
	
	/**
	 * Selects the tapped position, then finds the node by menu id; an id not in the tree does
	 * nothing. A page named "queryexit" opens the quit dialog instead of calling switchToWnd.
	 */
	public void gridItemReact(int scrPos, int menuID)
	{
		mGridview.setSelection(scrPos);
		ENOTreeNode node = SystemHUB.m_colTree.getTreeNode(menuID);
		if(node != null)
		{
			WebCol webCol = (WebCol)node.obj;
			if ("queryexit".equals(webCol.m_strPageName)){
				this.showDialog(QUIT_APP);
				return;
			}
			SystemHUB.switchToWnd(webCol.m_strPageName, menuID, webCol.m_strWCName, webCol.m_strPageParam, MainFrame.this);
		}
	}
	
	/** Called when the activity is first created. */
    @Override   
    public void onCreate(Bundle savedInstanceState) {   
        super.onCreate(savedInstanceState, R.layout.main_frame_layout);   
        
        Display dis =  getWindowManager().getDefaultDisplay();
        int screenHeight = dis.getHeight();
        
        mGridview = (GridView) findViewById(R.id.mainGridView);
        
        // Usable grid height is the screen height minus 100 and the grid's vertical padding; for
        // example, an 800 px screen with 10 px top and bottom padding gives 680.
        int heightTemp = screenHeight
			- 50 
			- mGridview.getPaddingTop()
			- mGridview.getPaddingBottom()
			- 50;
        
        //計算 matrix 之column num
        int matrixColCount = 3;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	matrixColCount = 5;
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	matrixColCount = 3;
        }
        //計算 matrix 之row num
        int matrixRowCount = (int)Math.ceil(9.0f / matrixColCount);
        
        mGridview.setNumColumns(matrixColCount);
        mGridview.setAdapter(new ImageAdapter(this, heightTemp / matrixRowCount));
        
        setGridViewSelector();
        mGridview.setFocusableInTouchMode(true);
        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> v, View arg1, int position,
					long arg3) {
				// The clicked view's tag is cast to ENOTreeNode and its nUID becomes the menu id;
				// a view with any other tag would throw ClassCastException.
				gridItemReact(position, ((ENOTreeNode)arg1.getTag()).nUID);
				
				Log.i("DebugInfo", "Tag: " + ((ENOTreeNode)arg1.getTag()).nUID);
			}
         });
        
        //Restore Data From local
        this.readData();
    }
    
    public void setGridViewSelector(){
        // Two-tone border drawn into a bitmap and used as the grid item selector
        Bitmap bitmap = Bitmap.createBitmap(102, 102, Bitmap.Config.ARGB_8888);  
        BitmapDrawable drawable = new BitmapDrawable(bitmap);  
        Canvas canvas = new Canvas(bitmap);                 
        Paint paint = new Paint();  
        Path path = new Path();  
        // The first stroke runs from bottom-left up to top-left and then to top-right, drawing the
        // left and top edges in the lighter blue.
        path.moveTo(0, 100);  
        path.lineTo(0, 0);  
        path.lineTo(100, 0);  
        paint.setStyle(Paint.Style.STROKE);  
        paint.setStrokeJoin(Paint.Join.ROUND);  
        paint.setStrokeCap(Paint.Cap.ROUND);  
        paint.setStrokeWidth(1);  
        paint.setColor(0xFF3079C4);  
        canvas.drawPath(path, paint);  
        // The path is reset so that the second, darker stroke covers only the right and bottom
        // edges.
        path.reset();
        path.moveTo(100, 0);  
        path.lineTo(100, 100);
        path.lineTo(0, 100);
        paint.setColor(0xFF0D3D6F);  
        canvas.drawPath(path, paint);  
        drawable.draw(canvas);  
        mGridview.setSelector(drawable);  
    }
    
    @Override
    public void parseRequestData(byte[] bData, boolean bError)
    {
		super.parseRequestData(bData, bError);
		
		// On a request error, the alert shows the comm service's error message. A successful
		// response is parsed, and any exception from parsing is shown in an alert that carries its
		// message.
		if(bError)		//if the reg data error, show request error.
		{
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.serv_error);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
		}
		else
		{
			try
			{
				parseResponse(bData);
			}
			catch(Exception e)
			{
				DialogParam param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(R.string.serv_error);
				param.setMsg("Parser exception: " + e.getMessage());
				param.setMainThread(false);
				showAlert(param);
			}
		}
	}
    
    /**
     * Replaces SystemHUB.m_colTree with a fresh tree on every call. Each record is read as id,
     * parent id, name, page, menu image and property, in columns 0 to 5.
     */
    public void parseResponse(byte[] bData)
    {
    	TCRS tcrs = new TCRS(bData);
    	SystemHUB.m_colTree = new ENOTree();
    	SystemHUB.m_colTree.getRootNode().nUID = -1;
		int nParentId;
		int nID;
		int pos;
		
		while(!tcrs.IsEof())
		{
			WebCol pWebCol = new WebCol();
					
			nID				= tcrs.getInt(0);
			nParentId		= tcrs.getInt(1);
					
			pWebCol.m_strWCName = tcrs.toString(2);

			// page field may carry parameters after '?'
			String sPage = tcrs.toString(3);
			// For example, "quote?id=5" gives page "quote" and param "id=5"; a page with no '?'
			// keeps the whole text and an empty param.
			pos = sPage.indexOf("?");
			pWebCol.m_strPageName  = (pos==-1) ? sPage : sPage.substring(0, pos);
			pWebCol.m_strPageParam = (pos==-1) ? "" : sPage.substring(pos+1);
			
			pWebCol.m_menuImg = tcrs.toString(4);
			pWebCol.m_nProperty = tcrs.getShortInt(5);
					
			SystemHUB.m_colTree.InsertObject(nID, nParentId, pWebCol);
					
			tcrs.moveNext();
		}
		// BuildTree runs once, after every record has been inserted.
		SystemHUB.m_colTree.BuildTree(null);
    }
    
    public void readData()
    {
    	try
    	{
    		// Menus stored in the parameters are treated as a good response. Parse errors are
    		// reported by parseRequestData, but an exception from getMenus is dropped, which
    		// leaves the previous tree in place.
    		parseRequestData(SystemHUB.getParameter().getMenus(), false);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
    	switch(id)
    	{
    		case QUIT_APP:
    			// Confirming calls exitApp, clears YH_data and finishes this activity; Cancel does
    			// nothing more than close the dialog.
    			return new AlertDialog.Builder(MainFrame.this)
    				.setTitle(R.string.reg_exit)
    				.setMessage(R.string.reg_exit_msg)
    				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						SystemHUB.exitApp();
    						SystemHUB.YH_data = null;
    						MainFrame.this.finish();
    					}
    				})
    				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {	
    					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
    					}
    				})
    				.create();
    		default:
    			return super.onCreateDialog(id); 
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("DebugInfo", "Keycode:" + keyCode);
        switch (keyCode) {
        	// Back is consumed by returning true, so the activity closes only through the dialog's
        	// confirm button; every other key goes to the superclass.
        	case KeyEvent.KEYCODE_BACK:
        		showDialog(QUIT_APP);
        		return true;
		} 
        return super.onKeyDown(keyCode, event);
    }
}
