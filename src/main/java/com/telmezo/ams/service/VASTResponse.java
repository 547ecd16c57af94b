/*
 * Pairs a composite VAST string with the last redirect URL; both are set only by the constructor.
 */
package com.telmezo.ams.service;

class VASTResponse {
  
  String compositeVAST;
  String lastRedirectURL;
  
  public VASTResponse(String compositeVAST, String lastRedirectURL) {
    this.compositeVAST = compositeVAST;
    this.lastRedirectURL = lastRedirectURL;
  }

}
