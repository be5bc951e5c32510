package com.solrifen.cnmooc.gzdx.phone.entity.test;

import java.util.ArrayList;
import java.util.List;

public class TestQuiz {//测验
	public String quizId;//测验题id
	public int quizType;//测验题type
	public String quizContent;//测验题题干
	public List<Option> options;//题干下的选项集合
	/*2.多选*/
	public boolean[] multipleSelecteds;//多选选择情况
	/*1,2,4*/
	public boolean userCorrect=false;
	/*0.单选*/
	public int radioSelected=-1;//用户的答案位置，未选择为-1
	/*4.判断*/
	public boolean jugdeAnswer;//正确答案
	/*3.连线*/
	public int matchType;//顺序索引
	/**
	 * The options list is created here, so the parsers can append to it directly.
	 */
	public TestQuiz() {
		options=new ArrayList<Option>();
	}
}
