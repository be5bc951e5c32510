/*
 * Holds one province or municipality's code and name, plus its list of schools, which starts
 * empty.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.school;

import java.util.ArrayList;
import java.util.List;

/**省份或直辖市
 *
 */
public class Province {
	public String provinceCode;
	public String provinceName;
	public List<School> schools = new ArrayList<School>();
    
}
