/*
 * Models a product details response that Gson fills from JSON. Its content arrives nested: product
 * infos that each hold modules of several kinds. flattenProductDetails walks every module of every
 * product info and copies it into the flat top-level fields, choosing the target by the product
 * info's icon string. Wysiwyg modules are turned into PreformattedHtml on the way. The flat fields
 * hold module content only after that call.
 */
package com.zallatia.data.productdetails;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProductDetails {

    /**
     * One section of the response; its icon decides which top-level field its modules feed.
     */
    public static class ProductInfo {
        public String icon;
        public String section;
        public String slug;
        public Module[] modules;
    }
    /**
     * Formatted text content of a module
     */
    public static class WysiwygMod {
        public String heading;
        public String copy;
        /**
         * Raw list style string. Only "number" is recognised; anything else, including null,
         * becomes LISTICON_NULL.
         */
        public String list_icon;
        public boolean collapsible;

    }
    /**
     * Apps content of a module
     */


    public static class AppMod {
        public ArrayList<App> apps;

        //Heading
        public String intro;

        public String title;
        public String description;
    }



    /**
     * Only the field matching the product info's icon is read. For example, under icon "faqs" only
     * accordionMod is used.
     */
    public static class Module {
        @SerializedName("app_mod")
        public AppMod appMods;

        @SerializedName("carousel_mod")
        public ArrayList<CarouselCard> carouselMod;

        @SerializedName("accordion_mod")
        public ArrayList<Accordian> accordionMod;

        @SerializedName("wysiwyg_mod")
        public WysiwygMod wysiwygMods;

        @SerializedName("video_mod")
        public ArrayList<Video> videoMods;
    }

    @SerializedName("product_info")
    public ProductInfo[] productInfos;

    @SerializedName("header_image")
    public String headerImage;

    @SerializedName("link_url")
    public String linkUrl;

    @SerializedName("thumbnail_image")
    public String thumbnailImage;
    public String title;
    public String slug;

    public ArrayList<Accordian> faqs;

    public ArrayList<Accordian> demos;

    public ArrayList<Video> videos;

    public ArrayList<CarouselCard> carousel;

    public PreformattedHtml overview;

    public PreformattedHtml specs;

    public ArrayList<App> apps;
    public String appsIntroHtml;

    public String curriculum;

    /**
     * Copies the module contents into the top-level fields, choosing the
     * field by each product info's icon.
     */
    public ProductDetails flattenProductDetails(){
        // Requires productInfos and every modules array to be non-null, since the loops do not
        // check them.
        for (ProductInfo productInfo : productInfos){
            for(Module module : productInfo.modules){
                // Icon targets: none to carousel, info to specs, faqs to faqs, vide to videos,
                // demo to demos, feat to apps, tear to overview. A later match overwrites an
                // earlier one, so with two "faqs" product infos the last list wins.
                if (module.carouselMod !=null && productInfo.icon !=null && productInfo.icon.equals("none")){
                    carousel  = module.carouselMod;
                }
                if (module.wysiwygMods !=null && productInfo.icon !=null && productInfo.icon.equals("info")){

                    int listIcon = PreformattedHtml.LISTICON_NULL;
                    // "number".equals is null-safe, so a missing list_icon gives LISTICON_NULL
                    // instead of throwing.
                    if ("number".equals(module.wysiwygMods.list_icon)){
                        listIcon = PreformattedHtml.LISTICON_NUMBER;
                    }
                    specs = new PreformattedHtml(
                            module.wysiwygMods.heading,
                            module.wysiwygMods.copy,
                            listIcon,
                            module.wysiwygMods.collapsible);
                }
                // Accordion content goes to faqs or to demos depending only on the icon.
                if (module.accordionMod !=null && productInfo.icon !=null && productInfo.icon.equals("faqs")){
                    faqs = module.accordionMod;
                }
                if (module.videoMods !=null && productInfo.icon !=null && productInfo.icon.equals("vide")){
                    videos = module.videoMods;
                }
                if (module.accordionMod !=null && productInfo.icon !=null && productInfo.icon.equals("demo")){
                    demos = module.accordionMod;
                }
                if (module.appMods != null && productInfo.icon != null && productInfo.icon.equals("feat")) {
                    // apps and appsIntroHtml come from the same module, so they are replaced
                    // together.
                    apps = module.appMods.apps;
                    appsIntroHtml = module.appMods.intro;
                }
                if (module.wysiwygMods !=null && productInfo.icon !=null && productInfo.icon.equals("tear")){
                    int listIcon = PreformattedHtml.LISTICON_NULL;
                    if ("number".equals(module.wysiwygMods.list_icon)){
                        listIcon = PreformattedHtml.LISTICON_NUMBER;
                    }
                    overview = new PreformattedHtml(
                            module.wysiwygMods.heading,
                            module.wysiwygMods.copy,
                            listIcon,
                            module.wysiwygMods.collapsible);
                }


            }
        }
        // Returns the same instance, changed in place, so the call can be chained.
        return this;
    }
}
