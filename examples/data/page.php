<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
  <title>Orders</title>
  <style type="text/css">
    p.total { color: #336; /* two
      lines */ font-weight: bold }
  </style>
  <script type="text/javascript">
    function show(id) { return document.getElementById(id); }
  </script>
  <script type="application/json">{"limit": 10, "open": true}</script>
</head>
<body onload="show('total')">
  <p class="total" style="margin: 0; color: red">Total &amp; tax:
<?php
  /* computed */ $sum = 3 * 4;
  echo "Sum: $sum";
?>
  </p>
</body>
</html>
