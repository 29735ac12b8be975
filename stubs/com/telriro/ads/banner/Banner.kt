// Stand-in for the premium-helper ads/billing SDK (a paid service that can't be had here): a loaded banner and its size.
package com.telriro.ads.banner

class Banner

class BannerSize
