/*
 * A static front for the shared KSApplication.db store: save becomes either an update or an
 * insert, while the lookups and delete pass straight through to it.
 */
package com.obmefen.Walnut2.model;

import com.obmefen.Walnut2.bean.KSApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalKeyDAO {
  
  
    /**
     * Scans all stored rows for one whose PeripheralName equals the new model's; the first match
     * triggers update and returns, otherwise a new row is added. Each stored row needs a non-null
     * PeripheralName, since equals is called on it, and update matches on localKeyModel's own Id,
     * not on k's.
     */
    public static void save(LocalKeyModel localKeyModel){   // 保存方法
      ArrayList<LocalKeyModel> alllist = KSApplication.db.getAllKey();
      
      Iterator<LocalKeyModel> iterator = alllist.iterator();
      while (iterator.hasNext()) { 
        LocalKeyModel k = iterator.next(); 
        if(k.getPeripheralName().equals(localKeyModel.getPeripheralName())){
          KSApplication.db.update(localKeyModel);
          return;
        }
      }
      KSApplication.db.add(localKeyModel);
    }
    
  
    public  static List<LocalKeyModel> getAll(){
      return KSApplication.db.getAllKey();
    }
    
    public static LocalKeyModel findById(int id){
      return KSApplication.db.getKey(id);
    }
    
    public static void DeleteById(int id){
      KSApplication.db.delete(id);
    }

    // Returns the whole key list if any key has the given auto-unlock state, otherwise null.
    public static ArrayList<LocalKeyModel> findByIsAutoUnlock(int is_open){
      
      ArrayList<LocalKeyModel> alllist = KSApplication.db.getAllKey();
      
      Iterator<LocalKeyModel> iterator = alllist.iterator();
      while (iterator.hasNext()) { 
        LocalKeyModel k = iterator.next(); 
        
        // Example: with stored states 0 and 1, is_open 1 returns both keys, while is_open 2
        // returns null.
        if(k.getIsAutoUnlock() == is_open){
          return alllist;
        }
        
      }
      return null;
      
    }
}
