/*
 * Holds one answer choice of a test question. Which fields are filled depends on the question
 * type: id, content and answer flags for choice and judge questions, content plus order for
 * sorting, and left/right text and images for matching. idx is the option's position in its
 * question and is turned into a letter label by toString.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.test;

import android.text.Html;

public class Option {
	/*1.单选、不定项、判断*/
	public String optionId;//选项id
	public String content;//选项内容
	public String isAnswer;//当前选项是否是答案
	public String userChooseFlag;//当前选项是否被用户选择
	/*5.排序*/
	public int order;//顺序索引
	//公共
	public int idx;//序号索引
	/*3.连线*/
	public String contentA;//左边组内容
	public String contentB;//右边组内容
	public String imgUrlA;//左边组图片url
	public String imgUrlB;//右边组图片url
	public String time;
	/**
	 * ParseHelper.parseTestOptions uses this constructor with the loop index, so idx follows the
	 * order of the JSON array.
	 */
	public Option(int i) {
		idx=i;
	}
	//排序构造
	public Option(int index,String s,int o){
		idx=index;
		content=s;
		order=o;
	}
	//连线构造
	public Option(String ct,String imgUrl){
		contentA=ct;
		imgUrlA=imgUrl;
	}
	public Option(String lct,String lImg, String rct,String rImg) {
		contentA=lct;
		imgUrlA=lImg;
		contentB=rct;
		imgUrlB=rImg;
	}
	@Override
	public String toString() {
		String str="";
		// Adding 65 maps idx onto uppercase ASCII, so idx 0 gives 'A' and 2 gives 'C'.
		char ch = (char) (idx+65); 
		// Only options with a positive order show their HTML content stripped to plain text. All
		// others fall back to Object.toString after the letter.
		if(order>0){
			str=ch+"."+Html.fromHtml(content).toString();
		}else{
			str=ch+"."+super.toString();
		}
		return str;
	}
	public String toPrintSort() {
		return "content= "+content+", order= "+order+"; ";
	}
	public String toPrint() {
		return "contentA= "+contentA+", contentB= "+contentB+"; ";
	}
}
