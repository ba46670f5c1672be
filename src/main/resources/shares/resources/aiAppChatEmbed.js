(function () {
  if (window.__aiAppChatEmbed) {
    return;
  }
  window.__aiAppChatEmbed = true;
  var chatUrl = "${placeholder.chatUrl}";
  var entranceIcon = "${placeholder.entranceIcon}";

  function init() {
    var box = document.createElement("div");
    box.style.cssText = "position:fixed;right:20px;bottom:84px;width:400px;height:600px;max-width:calc(100vw - 40px);"
      + "max-height:calc(100vh - 104px);display:none;z-index:2147483646;background:#fff;border-radius:8px;"
      + "box-shadow:0 4px 24px rgba(0,0,0,.2);overflow:hidden;";
    var frame = document.createElement("iframe");
    frame.style.cssText = "width:100%;height:100%;border:0;";
    frame.setAttribute("allow", "clipboard-write");
    box.appendChild(frame);

    var button = document.createElement("img");
    button.src = entranceIcon;
    button.alt = "AI";
    button.style.cssText = "position:fixed;right:20px;bottom:20px;width:48px;height:48px;cursor:pointer;"
      + "z-index:2147483647;border-radius:50%;";
    button.onclick = function () {
      if (!frame.src) {
        frame.src = chatUrl;
      }
      box.style.display = box.style.display === "none" ? "block" : "none";
    };

    document.body.appendChild(box);
    document.body.appendChild(button);
  }

  if (document.readyState === "loading") {
    document.addEventListener("DOMContentLoaded", init);
  } else {
    init();
  }
})();
