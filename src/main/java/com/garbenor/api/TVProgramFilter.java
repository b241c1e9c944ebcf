/*
 * Narrows a program list in two passes: first by station name substring, then by a type and column
 * pair looked up by name through the application instance. A pass is skipped when its field is
 * null, so with both null the result holds every input program in order. The input list itself is
 * not changed.
 */
package com.garbenor.api;

import com.garbenor.app.ChatApplication;

import java.util.ArrayList;
import java.util.List;

public class TVProgramFilter {
    
    public String mTVStation;
    public String mTVTypeAndColumn;
    
    public List<TVProgram> filter(List<TVProgram> listTVProgram){
        List<TVProgram> listFilter = new ArrayList<TVProgram>();
        List<TVProgram> listTemp = new ArrayList<TVProgram>();
        
        boolean bFilterTVStation = mTVStation != null;
        boolean bFilterTVTypeAndColumn = mTVTypeAndColumn != null;
        
        if(bFilterTVStation){
            for(TVProgram tvProgram:listTVProgram){
                // This is a substring match rather than equality, so one station value can match
                // several station names.
                if(tvProgram.getTVStation().contains(mTVStation)){
                    listTemp.add(tvProgram);
                }
            }
        }else{
            listTemp.addAll(listTVProgram);
        }
        
        if(bFilterTVTypeAndColumn){
            ChatApplication app = ChatApplication.getInstance();
            TVTypeAndColumn tvTypeAndColumn = app.findTVTypeAndColumnByName(mTVTypeAndColumn);
            int size = listTemp.size();
            for(int i = 0;i < size;i++){
                TVProgram tvProgram = listTemp.get(i);
                if(tvProgram.getTVTypeId() == tvTypeAndColumn.getTVTypeId()){
                    if(tvProgram.getTVColumnId() == tvTypeAndColumn.getTVColumnId()){
                        listFilter.add(tvProgram);
                    }else{
                        // A column id of 0 on the looked-up entry accepts every column of the
                        // matching type. For type 4 and column 0, any program with type 4 passes.
                        if(tvTypeAndColumn.getTVColumnId() == 0){
                            listFilter.add(tvProgram);
                        }
                    }
                }
            }
        }else{
            listFilter.addAll(listTemp);
        }
        
        return listFilter;
    }
    
}
