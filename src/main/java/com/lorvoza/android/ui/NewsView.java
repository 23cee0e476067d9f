/*
 * Shows the text of one news article in a scrolling TextView. Each reply is parsed as a TCRS
 * record set, and the text of all its records is joined into newsContent with a blank line between
 * records. Parsing then sends FILL_CONTENT to basicHandler, and fillContent puts the text in the
 * view in white and hides the spinner. The font size comes from parameter record 17 of SystemHUB.
 */
package com.lorvoza.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

public class NewsView extends BasicActivity{
	
	public TextView textView;
	public ProgressBar progressBar;
	
	public int newsId;
	public String newsTitle;
	/**
	 * Rebuilt from scratch on each reply; starts empty so a fill before any reply shows nothing.
	 */
	public String newsContent="";
	public DialogParam param;
	
	public void onCreate(Bundle savedInstanceState) {
		ScrollView scrollView = new ScrollView(this);
		
		textView = new TextView(this);
		textView.setPadding(0, 0, 5, 0);
		
		//字体大小设置
		String s = SystemHUB.getParameter().getRecord(17);
		// "0" gives size 20, "1" gives 15, and any other value, null included, gives 25.
		if ("0".equals(s)){
			textView.setTextSize(20);
		} else if("1".equals(s)){
			textView.setTextSize(15);
		}else{
			textView.setTextSize(25);
		}
		scrollView.addView(textView);
		
		super.onCreate(savedInstanceState,scrollView);
		
		progressBar = new ProgressBar(this );
		this.addContentView(progressBar , new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	}
	
	
	public void fillContent(){
		textView.setText(newsContent);
		// 字体颜色为白色
		textView.setTextColor(Color.WHITE);
		progressBar.setVisibility(View.GONE);
	}


	public void parseRequestData(byte[] data,boolean isError){
		// Reset before any early return, so an error reply leaves no text from an earlier reply.
		newsContent="";
		super.parseRequestData(data, isError);
		
		
		if(isError){
			param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.title_info);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		
		//QA:用tcrs稍加处理吧
		TCRS m_rs;//tc记录
		try {
			m_rs = new TCRS(data);
		} catch (Exception e) {
			param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.title_info);
			param.setMsg("Parser exception: " + e.getMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		
		if(null != m_rs){
			int index = 0;
			// With exactly two fields the text is read from column 1; any other field count reads
			// column 0.
			if(2 == m_rs.getFields())index = 1;
			//QA:处理tcrs
			m_rs.moveFirst();
			while(true){
				if(m_rs.IsEof())break;
				// Carriage returns are dropped and two newlines added, so a record "Line
				// one\r\nLine two" becomes "Line one\nLine two\n\n" and each record ends up as its
				// own paragraph.
				String s = m_rs.getUniString(index).replace("\r", "") ;//只取文字
				newsContent += s + "\n\n";
				m_rs.moveNext();
			}
			//通知主线程填充内容
			basicHandler.sendEmptyMessage(FILL_CONTENT);
		}
	}

	
}
