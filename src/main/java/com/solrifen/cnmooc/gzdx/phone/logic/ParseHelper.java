/*
 * Converts JSON arrays from the server into app entity objects in caller-supplied lists or
 * holders. parseLectures also moves the CourseInfo resume point as it walks lectures.
 * parseTestQuizs hands each kept question to parseTestOptions, which adds missing matching images
 * to the application's download list and starts the download service. getReturnCode and
 * getReturnMsg read status fields from a raw response string.
 */
package com.solrifen.cnmooc.gzdx.phone.logic;

import android.content.SharedPreferences;

import com.solrifen.cnmooc.gzdx.phone.MyPreference;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;
import com.solrifen.cnmooc.gzdx.phone.entity.Category;
import com.solrifen.cnmooc.gzdx.phone.entity.Course;
import com.solrifen.cnmooc.gzdx.phone.entity.Image;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Comment;
import com.solrifen.cnmooc.gzdx.phone.entity.course.CourseInfo;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Section;
import com.solrifen.cnmooc.gzdx.phone.entity.school.School;
import com.solrifen.cnmooc.gzdx.phone.entity.test.Option;
import com.solrifen.cnmooc.gzdx.phone.entity.test.TestQuiz;
import com.solrifen.cnmooc.gzdx.phone.util.FileUtil;
import com.solrifen.cnmooc.gzdx.phone.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseHelper {
	/**解析搜索院校结果
	 * @param array	搜索结果数组
	 * @param schools	院校集合
	 * @param sharedPreferences	保存院校地址
	 */
	public static void parseSchools(JSONArray array,List<School> schools,SharedPreferences sharedPreferences) {
		// Unlike parseCourses, parseComments and parseCategory, which append to the list they
		// receive, this parser empties the list first. Calling it again therefore replaces the
		// results instead of duplicating them.
		schools.clear();
		JSONObject sObj;
		for(int i=0;i<array.length();i++){
			// optJSONObject returns null for an entry that is not an object, and the next field
			// read on it would throw a NullPointerException.
			sObj=array.optJSONObject(i);
			School school=new School();
			school.schoolId=sObj.optString("orgId");
			school.schoolName=sObj.optString("orgName");
			school.elName=sObj.optString("englishName");
			school.shorName=sObj.optString("shortName");
			school.aipUrl=sObj.optString("apiUrl");
			school.LogoUrl=sObj.optString("logoUrl");
			schools.add(school);
			// The preference is written once per school, so after the loop it holds the apiUrl of
			// the last school in the array. An empty array leaves it unchanged.
			MyPreference.setSchoolUrl(sharedPreferences, sObj.optString("apiUrl"));
		}		
		
	}
	public static void parseCourses(JSONArray array,List<Course> courses) {
		for(int i=0;i<array.length();i++){
			JSONObject item=array.optJSONObject(i);
			Course course=new Course();
			/*课程相关*/
			course.id=item.optString("courseId");
			course.courseName=item.optString("courseName");
			
			course.courseSessionId=item.optString("sessionId");
			course.courseSessionName=item.optString("sessionName");
			try {
				// optJSONArray returns null when coverUrl is missing or not an array, which gives
				// an empty cover. Otherwise only element 0 is stored, whatever the array length.
				JSONArray coverUrl=item.optJSONArray("coverUrl");
				if(coverUrl==null||coverUrl.length()==0){
					course.courseCoverUrl="";
				}else{
					for(int j=0;j<coverUrl.length();j++){
						course.courseCoverUrl=coverUrl.getString(0);
					}
				}
				
			} catch (Exception e) {
				// If element 0 cannot be read as a string, getString throws and the cover falls
				// back to empty. The video URL below follows the same steps.
				course.courseCoverUrl="";
			}
			try {
				JSONArray videoUrl=item.optJSONArray("videoUrl");
				if(videoUrl==null||videoUrl.length()==0){
					course.courseVideoUrl="";
				}else{
					for(int j=0;j<videoUrl.length();j++){
						course.courseVideoUrl=videoUrl.getString(0);
					}
				}
				
			} catch (Exception e) {
				course.courseVideoUrl="";
			}
			course.status=item.optInt("status");
			course.courseStartDate=item.optString("startDate");
			course.leftTime=item.optString("leftTime");
			course.endDate=item.optString("endDate");
			course.courseElapsedWeek=item.optInt("elapsedWeek");
			course.courseTotalWeek=item.optInt("totalWeek");
			/*老师相关*/
			JSONArray teachers=item.optJSONArray("teachers");
			// With no teachers, the name shows a placeholder and the avatar and school stay empty.
			// Otherwise only the first teacher's values are stored.
			if(teachers==null||teachers.length()==0){
				course.teacherName="暂无";
				course.teacherHeadUrl="";
				course.courseSchoolName="";
			}else{
				for(int j=0;j<teachers.length();j++){   
					course.teacherName=teachers.optJSONObject(0).optString("name");
				    course.teacherHeadUrl=teachers.optJSONObject(0).optString("avatarUrl");
				    course.courseSchoolName=teachers.optJSONObject(0).optString("schoolName");
				}
			}
			courses.add(course);
		}
	}
	//解析更多
	public static void parseMoreCourses(JSONArray array,List<Course> courses) {
		for(int i=0;i<array.length();i++){
			JSONObject item=array.optJSONObject(i);
			Course course=new Course();
			/*课程相关*/
			course.id=item.optString("courseId");
			course.courseName=item.optString("courseName");
			
			course.courseSessionId=item.optString("sessionId");
			course.courseSessionName=item.optString("sessionName");
			
			course.courseCoverUrl=item.optString("coverUrl");
			course.status=item.optInt("status");
			course.courseStartDate=item.optString("startDate");
			course.leftTime=item.optString("leftTime");
			course.endDate=item.optString("endDate");
			course.courseElapsedWeek=item.optInt("elapsedWeek");
			course.courseTotalWeek=item.optInt("totalWeek");
			/*老师相关*/
			JSONObject teacher=item.optJSONObject("teacher");
			if(teacher==null){
				course.teacherName="暂无";
				course.teacherHeadUrl="";
				course.courseSchoolName="";
			}else{
					course.teacherName=teacher.optString("name");
				    course.teacherHeadUrl=teacher.optString("avatarUrl");
				    course.courseSchoolName=teacher.optString("schoolName");
			}
			
			courses.add(course);
		}
	}
	public static void parseComments(JSONArray array,List<Comment> comments) {
		for(int i=0;i<array.length();i++){
			JSONObject comment=array.optJSONObject(i);
			Comment comm=new Comment();
			comm.userId=comment.optLong("userId");
			comm.userName=comment.optString("userName");
			comm.headUrl=comment.optString("headUrl");
			comm.timeStr=comment.optString("timeStr");
			// A comment without commStar defaults to 4 stars, not 0.
			comm.commStar=comment.optInt("commStar",4);
			comm.content=comment.optString("content");
			comments.add(comm);
		}
		
	}
	public static void parseLectures(JSONArray sectionList,Section section,CourseInfo cInfo) {
		section.lectures=new ArrayList<Lecture>();
		// size counts the raw JSON entries and is set before parsing. If parsing stops early, it
		// can exceed the number of lectures added.
		section.size=sectionList.length();
		try {
		for(int i=0;i<sectionList.length();i++){
			JSONObject lecJson=sectionList.optJSONObject(i);
			Lecture lec=new Lecture(section.userId,section.courseId,section.chapterId,section.sectionId);
			lec.subList=new ArrayList<Map<String,String>>();
			JSONArray subs=lecJson.optJSONArray("captions");
			if(subs!=null){
				for(int j=0;j<subs.length();j++){
					Map<String,String> map=new HashMap<String, String>();
					// The subtitle's name is the last path segment of its URL, so a/b/en.srt gives
					// en.srt. getString throws if url, label or code is missing.
					String[] segments=subs.optJSONObject(j).getString("url").split("/");
					
					map.put("label", subs.optJSONObject(j).getString("label"));
					map.put("name", segments[segments.length-1]);
					map.put("url", subs.optJSONObject(j).getString("url"));
					map.put("code", subs.optJSONObject(j).getString("code"));
					map.put("path", "");
					lec.subList.add(map);
				}
			}
			lec.lectureId=lecJson.optString("itemId");
			lec.lectureName=lecJson.optString("itemName");
			lec.itemType=lecJson.optInt("itemType");
			lec.url=lecJson.optString("url");
			lec.meta=lecJson.optInt("meta");
			lec.maxPos=lecJson.optInt("maxPos");
			lec.lastPos=lecJson.optInt("lastPos");
			lec.status=lecJson.optInt("status");
			lec.isOver=lecJson.optInt("dragFlag");
			
			// When nothing is recorded (null, empty or "0"), the first lecture parsed becomes the
			// resume point and isStar is set. After that, lastLectureId is filled, so later
			// lectures can only match the else-if branch.
			if(cInfo.lastLectureId==null||cInfo.lastLectureId.equals("")||cInfo.lastLectureId.equals("0") ){//首次无记录，放第一个
				cInfo.isStar=true;
				cInfo.lastLectureId=lec.lectureId;
				cInfo.lastPosition=lec.lectureName;
			}else if(cInfo.lastLectureId.equals(lec.lectureId)){//有记录,放这个
				cInfo.lastPosition=lec.lectureName;
			}
			section.lectures.add(lec);
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**解析答题题干单位
	 * @param quizList 答题题干题目集合
	 * @param list 
	 * @param application 
	 */
	public static void parseTestQuizs(JSONArray quizList,List<TestQuiz> list, ZhituApplication application) {
		try {
			for (int i = 0; i < quizList.length(); i++) {
				JSONObject itemJson=quizList.optJSONObject(i);
				TestQuiz item =new TestQuiz();
				item.quizId=itemJson.optString("quizId");
				// parseInt throws on a missing or non-numeric quizTypeId. The outer catch then
				// drops that question and every later one, and keeps the questions already added.
				item.quizType =Integer.parseInt(itemJson.optString("quizTypeId"));
				JSONArray options;
				// Types 1, 2 and 4 read options from quizOptionses, and type 5 reads them from
				// options. Any other type gets no options and is kept out of the list by the check
				// below.
				switch (item.quizType) {
				case 1:
				case 2:
				case 4:
					item.quizContent=itemJson.optString("quizContent");
					options=itemJson.optJSONArray("quizOptionses");
					parseTestOptions(options,item,application);
					break;

				case 5:
					item.quizContent=itemJson.optString("quizContent");
					options=itemJson.optJSONArray("options");
					parseTestOptions(options,item,application);
					break;
					default:
						break;
				}
				if(item.quizType ==1||item.quizType ==2||item.quizType ==4||item.quizType ==5){
					
						list.add(item);
				}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**解析答题选项集合
	 * @param quizList
	 * @param quiz 题干单位
	 * @param application 
	 */
	private static void parseTestOptions( JSONArray quizList, TestQuiz quiz, ZhituApplication application) {
		try {
			// If the options array is null, the loop throws a NullPointerException. The catch
			// prints it, and the download service is not started for that question.
			for (int i = 0; i < quizList.length(); i++) {
				JSONObject json=quizList.getJSONObject(i);
				// The loop index becomes idx, so the first option is labelled A.
				Option option = new Option(i);
				switch (quiz.quizType) {
				case 1:
				case 2:
				case 4:
					option.optionId=json.optString("optionId");
					option.content=json.optString("optionContent");
					option.isAnswer=json.optString("isAnswer");
					option.userChooseFlag=json.optString("chooseFlag");
					break;
				case 3:
					option.contentA = json.optString("left", "");
					option.contentB = json.optString("right", "");
					option.imgUrlA = json.optString("leftImg", "");
					option.imgUrlB = json.optString("rightImg", "");
					//添加入下载队列
					//本地已下好，则不添加
					if(!StringUtil.isEmpty(option.imgUrlA)&&!FileUtil.isImgExist(option.imgUrlA)){
						application.imgList.add(new Image(option.imgUrlA, Image.Match_Test_Img));
					}
					if(!StringUtil.isEmpty(option.imgUrlB)&&!FileUtil.isImgExist(option.imgUrlB)){
						application.imgList.add(new Image(option.imgUrlB, Image.Match_Test_Img));
					}
					
					break;
				case 5:
					option.content=json.optString("content");
					// A missing order reads as 0, and Option.toString then treats the option as
					// unordered.
					option.order=json.optInt("order");
					break;
				default:
					break;
				}
				
				quiz.options.add(option);
			}
			//下载
			application.startImgDownService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	public static String getReturnCode(String backFromServerString){
		// Starts at "-1", so text that does not parse returns "-1". Valid JSON without returnCode
		// returns an empty string, because optString defaults to "".
		String returnCode = "-1";
		try {
			returnCode = new JSONObject(backFromServerString).optString("returnCode");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			return returnCode;
		}
		return returnCode;
	}
	public static String getReturnMsg(String backFromServerString){
		// Input that is not JSON, or JSON without msg, returns this default message.
		String returnMsg = "服务器出现未知错误，请稍后再试...";
		try {
			returnMsg = new JSONObject(backFromServerString).optString("msg",returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnMsg;
	}
	/**解析分类数据
	 * @param pClass
	 * @param categoryList
	 */
	public static void parseCategory(JSONArray pClass,List<Category> categoryList) {
		//所有父类别
		for(int i=0;i<pClass.length();i++){
			// Reads only the top level of categories: code becomes id and icon becomes url.
			JSONObject pJson=pClass.optJSONObject(i);
			Category cat=new Category();
			cat.id=pJson.optString("code");
			cat.name=pJson.optString("name");
			cat.url=pJson.optString("icon");
			categoryList.add(cat);
		}
	}
}
